// 游戏信息；
public class GameInfo {
	public int id;
	public byte type;
	public String content;
	public String url;
	public String leftButton;
	public int delaySecond;
	/**
	 * Starts empty rather than null and is left out of toString.
	 */
	public String extra = "";

	/**
	 * One-line summary such as ID=3,Type=1,Content=...; null strings print as "null".
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("ID=" + this.id + ",Type=" + this.type + ",Content="
				+ this.content + ",Url=" + this.url + ",LeftButton="
				+ this.leftButton + ",DelaySecond=" + this.delaySecond);
		return buffer.toString();
	}
}
