/**
 * Four public byte values plus an on/off switch, all starting at zero or false.
 */
public class ByteFlags {
	public byte valueA = 0;

	public byte valueB = 0;

	public byte valueC = 0;

	public byte valueD = 0;

	public boolean enabled = false;
}
