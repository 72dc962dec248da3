// 大厅数据的版本：编号和版本号，服务器给出更高版本时 updated 置位；
public class VersionEntry {
	public short code;
	public int version;
	public boolean updated;

	public VersionEntry() {
	}

	/**
	 * Sets only code and version; updated stays false until set from outside.
	 */
	public VersionEntry(short code, int version) {
		this.code = code;
		this.version = version;
	}
}
