/*
 * Moves GameInfo items through three stages: a pending queue, a history of completed items stamped
 * with the time they were completed, and a sent list. completeHead moves the head of the queue
 * into history. restoreFromHistory moves the oldest history entry into the sent list, and
 * clearSent empties that list.
 */
import java.util.Calendar;
import java.util.Vector;

public class MessageQueue2 {
	private Vector queue = new Vector();
	/**
	 * Tracked apart from queue.size(): setQueue sets it, completeHead lowers it, and it never goes
	 * below zero.
	 */
	private int queueSize = 0;
	private Vector history = new Vector();
	/**
	 * Static, so every instance shares this count.
	 */
	public static int historyCount = 0;
	private Vector sentList = new Vector();
	private int sentCount = 0;

	public int getSentCount() {
		return sentCount;
	}

	public synchronized void setQueue(Vector newQueue) {
		if (newQueue == null)
			return;
		// Keeps the caller's Vector itself, so the caller's later changes show up here; null is
		// ignored.
		queue = newQueue;
		queueSize = queue.size();
	}

	public GameInfo peekFirst() {
		if (queue != null && queue.size() > 0) {
			GameInfo request = (GameInfo) queue.elementAt(0);
			return request;
		}
		return null;
	}

	public int getQueueSize() {
		return queueSize;
	}

	public GameInfo getSent(int index) {
		if (sentList == null || index < 0 || index >= sentList.size()) {
			return null;
		}
		GameInfo request = (GameInfo) sentList.elementAt(index);
		return request;
	}

	public synchronized void completeHead() {
		if (queue == null || queue.size() == 0 || history == null) {
			return;
		}
		// Checked before adding, so history peaks at 51: at 51 entries the oldest is dropped, and
		// the new one brings it back to 51.
		if (history.size() > 50) {
			historyCount--;
			history.removeElementAt(0);
		}
		GameInfo request = peekFirst();
		queue.removeElementAt(0);
		queueSize--;
		if (queueSize < 0) {
			queueSize = 0;
		}
		Calendar cal = Calendar.getInstance();
		StringBuffer prefix = new StringBuffer();
		// The prefix has the form (Y-M-D H:M:S), with minutes and seconds passed through
		// padNumber; Calendar months start at 0, hence the +1.
		prefix.append('(').append(cal.get(Calendar.YEAR)).append('-')
				.append(cal.get(Calendar.MONTH) + 1).append('-')
				.append(cal.get(Calendar.DATE)).append(' ')
				.append(cal.get(Calendar.HOUR_OF_DAY)).append(':')
				.append(AppUtils.padNumber(cal.get(Calendar.MINUTE)))
				.append(':')
				.append(AppUtils.padNumber(cal.get(Calendar.SECOND)))
				.append(") ");
		request.extra = prefix.toString();
		history.addElement(request);
		historyCount++;
	}

	public synchronized GameInfo restoreFromHistory() {
		try {
			if (history == null || history.size() == 0 || sentList == null) {
				return null;
			}
			GameInfo request = (GameInfo) history.elementAt(0);
			history.removeElementAt(0);
			historyCount--;
			if (historyCount < 0) {
				historyCount = 0;
			}
			sentList.addElement(request);
			sentCount++;
			UsageStats.count++;
			return request;
		} catch (Exception e) {
			return null;
		}
	}

	public synchronized void clearSent() {
		if (sentList != null) {
			sentList.removeAllElements();
		}
		sentCount = 0;
	}
} // end class
