/**
 * The commands the client sends to the game server, one method each (PacketSender3 builds the
 * frames); each game's sender interface extends it.
 */
public interface Display2 {
  void login(int number, byte[] passwordHash, int version, short mode);

  void submitCaptcha(short code, String text);

  void sendRefresh();

  void requestList(short area);

  /**
   * password is the room's, or null.
   */
  void requestEnter(short area, short room, short server, char[] password, short start, short end);

  void submitSelection(short area, short server, short room, short table, short seat);

  void retryMatch(short kind);

  void requestTables(short area, short room, short server, short page, short size);

  void stop();

  void requestSitDown(short area, short room, short server, short table, short seat);

  void requestLeave();

  void setSeat(byte seat);

  void sendText(String text);

  void choose(int player);

  void raiseHand();

  void leaveRoom(short server, short room);

  void logout();

  void sendBytes(byte[] data);

  void setEnabled(boolean enabled);

  void sendTimed(int id, int sequence, int latency, byte kind, int value);
}
