import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/** What the card-table tests share: waiting on what the table shows, and the stand-in's side of it. */
class CardTables {

	/** Waits (up to 10 s) until the condition holds; fails if it never does. */
	static void until(String what, BooleanSupplier condition) throws InterruptedException {
		// The condition is checked once more after the loop, so the assertion fails only if it is
		// still false.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(what, condition.getAsBoolean());
	}

	/** The game stand-in's table where the player with that number sits. */
	static GameStub.Table table(int number) throws Exception {
		for (GameStub.Table t : GameStub.start().tables.values())
			if (seat(t, number) >= 0)
				return t;
		throw new AssertionError("not seated at the stand-in");
	}

	static int seat(GameStub.Table t, int number) {
		for (int i = 0; i < t.seats.length; i++)
			if (t.seats[i] != null && t.seats[i].number == number)
				return i;
		// Returns -1 when the number is not seated. table tests for a seat index of 0 or more.
		return -1;
	}
}
