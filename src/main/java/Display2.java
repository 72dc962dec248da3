/**
 * A sink for drawing and data commands. Coordinates, sizes and colours are passed as short.
 */
public interface Display2 {
  void sendPacket(int channel, byte[] data, int offset, short flags);

  void sendText(short code, String text);

  void flush();

  void sendCommand(short command);

  /**
   * start and end index into chars.
   */
  void sendRegion(short x, short y, short width, char[] chars, short start, short end);

  void sendRect(short x, short y, short width, short height, short color);

  void sendFlag(short flag);

  void sendFill(short x, short y, short width, short height, short color);

  void close();

  void sendClip(short x, short y, short width, short height, short color);

  void resetSink();

  void sendByte(byte value);

  void sendLabel(String text);

  void sendInt(int value);

  void open();

  void sendPair(short first, short second);

  void pause();

  void sendBytes(byte[] data);

  void setEnabled(boolean enabled);

  void sendRequest(int requestId, int x, int y, byte kind, int value);
}
