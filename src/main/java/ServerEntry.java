/*
 * Server record of id, name, version and URL that writes itself to, and reads itself from, data
 * streams in that fixed field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ServerEntry {
	private int id;
	private String name;
	private int version;
	private String url;

	public ServerEntry() {
	}

	public ServerEntry(String name, int version, String url) {
		this.name = name;
		this.version = version;
		this.url = url;
	}

	public boolean matchesUrl(String url) {
		return this.url.equals(url);
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeInt(id);
		out.writeUTF(name);
		out.writeInt(version);
		out.writeUTF(url);
	}

	/**
	 * Reads the fields in the order write uses and closes the stream even on failure, so the
	 * stream cannot be used afterwards.
	 */
	public void read(DataInputStream in) throws IOException {
		try {
			id = in.readInt();
			name = in.readUTF();
			version = in.readInt();
			url = in.readUTF();
		} finally {
			in.close();
		}
	}

	public String getName() {
		return name;
	}

	public int getVersion() {
		return version;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
