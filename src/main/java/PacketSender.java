/*
 * Declares only abstract signatures, so all behavior and any ordering rules come from implementing
 * classes; nothing here holds state. Most members share a few shapes: String and boolean queries,
 * no-argument lifecycle calls, single-boolean setters, and a long run of void methods. Each of
 * those takes a fixed mix of primitives, primitive arrays, strings, PlayerEntry values and raw
 * Vector arrays. Only getName, isReady and canSend return anything; every other call gives the
 * caller no result.
 */
import java.util.Vector;

public interface PacketSender {
   /**
    * Pairs a caller-chosen header with the caught exception; the signature fixes no format or
    * destination.
    */
   void reportError(String header, Exception ex);

   String getName();

   /**
    * One of only two boolean queries, with canSend. The signatures do not force callers to check
    * it before other calls.
    */
   boolean isReady();

   void disconnect();

   /**
    * event is a signed byte, so its codes fit -128 to 127, while seat is a short.
    */
   void sendNotice(byte event, short seat, String msg);

   /**
    * Takes fourteen arguments, with seven consecutive shorts from flag1 to field10. Swapped
    * positions still compile, so callers must match the order exactly.
    */
   void sendPlayerUpdate(short actionType, String[] field1, short[] field2, int[] field3, short flag1,
      short flag2, short rank, short field7, short field8, short field9, short field10,
      PlayerEntry[] items, String field12, String field13);

   void sendBlob(boolean flag, byte[] data, short itemCount, String fieldA, short fieldB);

   void setAutoRefresh(boolean refresh);

   void sendList(String[] uids, short[] nicks, int[] stars, short tableId);

   /**
    * Shares the uids, nicks and stars arrays of sendList and adds roles. The signature does not
    * tie the array lengths together.
    */
   void sendTable(String[] uids, short[] nicks, int[] stars, short[] roles, short tableId);

   /**
    * Vector[] is raw, so elements arrive as Object. Caller and implementer must agree on element
    * types without compiler checks.
    */
   void sendSlot(short actionType, short[] field2, Vector[] field3, PlayerEntry item, short status);

   void sendSlots(short actionType, short[] field2, Vector[] field3);

   void sendItems(boolean flag, PlayerEntry[] items);

   void sendAck(boolean value);

   void sendItemList(short actionType, PlayerEntry[] items);

   void sendTrade(byte markerA, PlayerEntry item, int code, short seat, byte count, byte type, byte[] content);

   void sendMessageCode(String channel, int field2);

   void sendStats(short wins, short draws, short losses, short escape, short money, short stars, PlayerEntry[] items,
      String nickname, String block);

   void sendText(byte index, String text);

   void sendSetup(boolean flag1, short nicksCode, short starsCode, short color, short moneyCode, short rank,
      PlayerEntry[] items, String version, String api);

   void sendRecord(String id, byte[] uids, byte[] removed, byte[] nicks, String[] elos, String[] firsts);

   void sendRequest(String type);

   /**
    * Takes the same byte packetId that leads sendCommand, sendBytes, sendFlags, sendPayload and
    * sendPacket, so a caller can query an id before using it.
    */
   boolean canSend(byte packetId);

   void sendCommand(byte packetId);

   void sendBytes(byte packetId, byte[] data);

   void sendFlags(byte packetId, byte prepareId, boolean field3, byte state);

   void sendPayload(byte packetId, byte[] data);

   /**
    * start and length are signed bytes, so neither can exceed 127. sendByteRange takes int bounds
    * instead.
    */
   void sendPacket(byte packetId, byte start, byte[] data, byte length);

   void sendVectors(Vector[] killed, int[] e_id);

   void setVisible(boolean visible);

   void sendFullState(byte deltaX, byte deltaY, byte overshoot, byte hero, byte mistakes, boolean flash,
      byte[] playerAuto, byte[] playerRuntime, Vector[] flyingPunishmentEntities, byte[] focusManager);

   void setLocked(boolean locked);

   void sendDetailedState(byte playerID, byte deltaX, byte deltaY, byte overshoot, int mistakes, byte[] playerAuto,
      byte[] playerRuntime, byte[] playerAvoidField, Vector[] flyingPunishmentEntities, byte focusManager, byte victimID);

   /**
    * int form of a pair whose names sendPairByte repeats as bytes. Values above 127 need this
    * form.
    */
   void sendPair(int tick, int playerID);

   void sendSettings(boolean gameResult, int score, boolean playerDied, int mistakes, byte focusManager);

   void sendOption(boolean DieAfter, byte playerId, int fruitSpawnY);

   void sendBuffer(byte[] buffer, int tick, int playerID);

   void sendIndexed(int tick, byte state, int[] instruction);

   void sendInts(int[] profile, int flag, int encryptChecksum);

   void sendMap(int[] mapUnits, int[][] selected, int[] indexes, int difficulty, int mapID, boolean pause,
      boolean needSelectInitialMapUnit, boolean needSelectInitialIndexes);

   void sendCounts(int checksum, int gold, int timeframe, boolean item4Secret);

   void sendRange(int[] current, int base, int bonus, int max, int current_base, int territory_coms);

   void setPaused(boolean pause);

   void sendIntArray(int[] currentDurability);

   /**
    * Twenty-four positional parameters, many of them adjacent ints. Any reordering compiles
    * silently, so both sides must keep this exact order.
    */
   void sendRoomState(boolean[] playerReadyState, boolean myReadyState, int reqPlayerNumber,
                   boolean needToRequestRoom, int mapID, int currentMapUnit, int optionIndex, boolean[] optionState,
                   int[] checkSignIndex, int[] checkSignExtraField, int[] checkSignKey, int[][] v_wantToSwap,
                   int[] currentMapUnitsAuto, int[][] PUSignVerifyValue, int[][] aiInfo, int cmd, int playerID,
                   int requestType, int requestValue, int mapUnitType, int subRequestType, int subRequestValue,
                   int mapUnitAuto, int mapUnitRuntime);

   void sendGrid(int placeableNumber, boolean[] pause, int[] placeKind, int[] placeHeight, int y,
              int towerPositonNumber, int towerHeight, int deltaAuto, int heightAuto, int numAuto, int C,
              int reason, int[] coolDowns, int coolDown, byte direction);

   void sendExtended(byte wheelA, byte wheelB, byte field3, byte field4, int field5, byte field6, int field7,
                int field8, byte[] field9, byte field10);

   void sendFlagBytes(boolean[] a, byte b, byte c, byte d);

   void sendBytesWithInt(byte a, byte b, byte c, byte d, byte e, int f, byte g, byte h);

   void sendLongBlock(byte field1, byte field2, byte[] field3, byte field4, byte field5, byte field6, byte field7,
      byte field8, byte undo, int point, int direction, int direction2, int direction3, int optionNumber,
      int activeAngle, int activeJackpots, byte[] field15, byte[] field16, byte[] field17, byte[] field18,
      byte[] field19, byte[] field20);

   void sendNamed(byte type, byte broadType, String name, byte[] data);

   void sendOpcode(byte opcode);

   /**
    * Same six-short signature as sendShortsAlt. Callers tell the two apart only by method name.
    */
   void sendShorts(short a, short b, short c, short d, short e, short f);

   void setMuted(boolean muted);

   void sendShortsAlt(short a, short b, short c, short d, short e, short f);

   /**
    * Takes no arguments, so it acts only on whatever state the implementation holds.
    */
   void flush();

   void sendLongs(long[] data, int field2, int field3, int field4, int field5);

   void sendQuad(byte a, byte b, byte c, byte d);

   void sendPlayers(int tick, int[] dX, int[] dY, byte playerID, boolean needs_update);

   void sendGroups(byte a, byte[][] b, int[][] c, int[] d, int[] scoreTarget, byte offset, byte amount);

   /**
    * One of several no-argument lifecycle calls, with requestLogout and requestRetry. The
    * interface defines no order among them.
    */
   void resetConnection();

   void requestLogout();

   void requestRetry();

   void setDebug(boolean debug);

   void setSilent(boolean silent);

   /**
    * ping and sendHeartbeat are both no-argument calls; the interface does not relate them.
    */
   void ping();

   void sendPairByte(byte tick, byte playerID);

   void sendQuadByte(byte wheelA, byte wheelB, byte field3, byte field4);

   void sendFourBlobs(boolean needExpectedData, byte[] stateAbstract, byte[] stateSpeed, byte[] stateLift,
      byte[] stateTurn);

   void sendBlobWithBytes(byte[] playerStandingOnMapUnit, byte testTimes, byte interval, byte maxAllowedTestTime,
      byte[] testTimesForPunishment);

   void sendPairC(byte fruitDeltaY, byte wheelA);

   void sendComplex(byte a, byte[] b, byte[] c, byte d, byte e, int[] f, int[] g, byte h, Vector i);

   void sendDataBlob(byte tick, byte[] playerID);

   void sendPairB(byte playerID, byte cfg);

   void sendHeartbeat();

   void sendTriple(byte playerID, byte delta_x, byte[] delta_y);

   /**
    * Fifteen parameters, including a three-level byte array and two raw Vector arrays whose
    * element types are unchecked.
    */
   void sendBigPacket(int a, byte b, byte[] field3, short field4, byte[] field5, int[] field6, byte field7,
      Vector[] field8, Vector[] field9, byte[] field10, byte[][][] field11, byte[] field12, byte field13,
      byte[] field14, byte[] field15);

   void sendBlobFlag(boolean flag, byte[] data);

   void sendByteCode(byte code);

   void sendFlagBytes4(boolean a, byte b, byte c, byte d, byte e);

   void sendAckByte(byte status);

   void sendBlobByte(byte tick, byte[] rgb);

   void notifyServer();

   void sendIntPair(int[] tick_ahead, int[] compensation);

   void setWaiting(boolean waiting);

   void sendFullBlob(byte alpha, byte[] uid, byte z, byte[] leftMostUnitSeq, boolean[] earned, byte[] leftMostIndexSet,
                     byte[][] itemSequencesA, boolean mergingAllowed);

   void sendIntQuint(int a, byte b, int c, int d, int e);

   void sendIntBlob(int a, int b, byte[] data);

   void sendIntsFlag(int a, int[] b, boolean flag, byte[] data);

   /**
    * Takes int bounds, so unlike sendPacket it can describe buffers longer than 127 bytes.
    */
   void sendByteRange(byte[] buffer, int field2, int field3);

   /**
    * Carries data without the leading packetId byte that sendBytes takes.
    */
   void sendBytesRaw(byte[] data);

   void sendInt(int tick);

   void sendIntsOnly(int[] time);

   void sendReset();

   void sendLargeBlock(byte field1, byte[] optionIndex, byte field3, byte id, int field5, int field6, byte field7, byte field8,
     byte[] findNextSlotsStart, byte[] rewardsForEveryRound, byte[] rewardsForEveryRound2, byte[] totalRewards,
     byte crashedAfterAnimationTime, byte[] animationTime, boolean reset);

   /**
    * waiting_interval is a short, limited to -32768 to 32767, and learning is a long. Callers
    * passing an int must cast to fit.
    */
   void sendTimed(int defaultNum, int playerID, short waiting_interval, int[][] beginTotalTimes, long learning);
}
