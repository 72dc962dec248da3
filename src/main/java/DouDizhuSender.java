import java.io.ByteArrayOutputStream;

/**
 * Dou Dizhu's game data: 1 the flag, 52 a bid (or the flag the table starts with), 54 a play
 * (the card codes; none is a pass).
 */
public class DouDizhuSender extends PacketSender3 implements ByteSink {
	private final Connection link;

	public DouDizhuSender(Connection connection) {
		super(connection);
		this.link = connection;
	}

	public void setFlag(byte flag) {
		ByteArrayOutputStream out = game(52);
		put(out, flag, 1);
		sendBytes(out.toByteArray());
	}

	public boolean isReady() {
		return this.link.isConnected();
	}

	/**
	 * Sends a play. A null array still sends code 54, with no cards after it, which is a pass.
	 */
	public boolean write(byte[] data) {
		ByteArrayOutputStream out = game(54);
		if (data != null) {
			out.write(data, 0, data.length);
		}
		sendBytes(out.toByteArray());
		// Reports the link state after the send, not whether this packet arrived.
		return this.link.isConnected();
	}
}
