/*
 * All 52 queued messages are completed, but history keeps only 51, so id 0 is dropped.
 * restoreFromHistory then gives id 1, then id 2, and each one also counts as sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The system-message queue: released messages go to a history of at most 51, stamped, oldest first. */
public class MessageQueueRulesTest {

	@Test
	public void fullHistoryDropsTheOldestAndHandsOutTheRestOldestFirst() {
		MessageQueue2 q = new MessageQueue2();
		Vector v = new Vector();
		for (int i = 0; i < 52; i++) {
			GameInfo m = new GameInfo();
			m.id = i;
			v.addElement(m);
		}
		q.setQueue(v);
		for (int i = 0; i < 52; i++)
			q.completeHead();
		assertEquals(0, q.getQueueSize());
		GameInfo first = q.restoreFromHistory();
		assertEquals(1, first.id);
		// extra is the stamp, a date and time in parentheses followed by a space.
		assertTrue(first.extra, first.extra.matches("\\(\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d\\d:\\d\\d\\) "));
		assertSame(first, q.getSent(0));
		assertEquals(2, q.restoreFromHistory().id);
		assertEquals(2, q.getSentCount());
	}
}
