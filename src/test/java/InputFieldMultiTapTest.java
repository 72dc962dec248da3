/*
 * InputField is driven only through handleInput and tick. A press passes -9999 as the key code
 * with the character as the second argument, and settle ends a pending multi-tap letter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** InputField: multi-tap letters, settling, case switch, digit-only mode, length cap, delete. */
public class InputFieldMultiTapTest {

	private static void press(InputField f, char k) {
		f.handleInput(-9999, k);
	}

	private static void settle(InputField f) {
		// After settleTicks ticks the letter is fixed, so the next press of the same key starts a
		// new letter: '3' then gives "bdd".
		for (int i = 0; i < InputField.settleTicks; i++)
			f.tick();
	}

	@Test
	public void sameKeyStepsThroughItsLettersUntilSettled() {
		InputField f = new InputField(0, 16);
		press(f, '2');
		press(f, '2');
		assertEquals("b", f.getText());
		press(f, '3');
		assertEquals("bd", f.getText());
		settle(f);
		press(f, '3');
		assertEquals("bdd", f.getText());
		press(f, '3');
		press(f, '3');
		press(f, '3');
		press(f, '3');
		assertEquals("bdd", f.getText()); // "def3" wraps round to 'd'
		press(f, '#');
		press(f, '2');
		assertEquals("bddA", f.getText());
		press(f, '#');
		press(f, '2');
		press(f, '2');
		assertEquals("bddA22", f.getText());
		press(f, '*');
		assertEquals("bddA2", f.getText());
	}

	@Test
	public void numberFieldTakesDigitsUpToItsLength() {
		// With 2 as the first argument the field takes digits only, and 4 caps its length: six
		// presses of '7' leave "7777".
		InputField f = new InputField(2, 4);
		for (int i = 0; i < 6; i++)
			press(f, '7');
		assertEquals("7777", f.getText());
		assertFalse(f.handleInput(-9999, '#'));
		assertFalse(f.handleInput(8, -999));
		f.setText(null);
		assertEquals("", f.getText());
	}
}
