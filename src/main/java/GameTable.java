/*
 * Base screen for a game table (screen 105). It keeps the table's players in a MatchSlots list and
 * updates that list and the board from server events: players joining, getting ready, going
 * offline, coming back, leaving, escaping or being kicked. A per-second tick runs the turn
 * countdown and a reconnect wait. Static fields hold table-wide state that survives between table
 * instances, such as whether a game has started, spectating, the game mode and retry flags, plus
 * skin images loaded once. Subclasses supply onShow, clearBoard and updateAnimation, which the
 * handlers here call after changing state; resetGameState leaves the table for one of three
 * screens chosen by gameMode.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public abstract class GameTable extends GameScreen2 {

   /**
    * Player entries at this table; handlers look entries up by seat with findByKey, remove them by
    * player number, and store them back with addOrReplace.
    */
   public MatchSlots playerTable;
   // game already started.
   public static boolean gameStarted = false;

   public byte state = -1;
   /**
    * Seconds left on the turn timer, drawn by drawTimer as two digits; tick lowers it by one and
    * never below 0.
    */
   public int countdown = 30;
   /**
    * Reset to 0 by resetGameState, and by addPlayer when the style is 5.
    */
   public int turnCount;
   public int score;
   public int roundCount;

   public boolean isActive;
   public static byte defaultLevel = 4;
   /**
    * Cleared by the constructor, startGame and resetGameState.
    */
   public static boolean waitingForResult = false;
   /**
    * When gameMode is 2 and this is above zero, resetGameState raises retryPending.
    */
   public static int retryCount = 0;
   /**
    * Picks where resetGameState goes: 2 leads to screen 104, 1 to screen 103, and any other value
    * to screen 102.
    */
   public static byte gameMode = 0;

   // skin images
   public static Image timeImage;
   /**
    * Each image here is loaded in the constructor the first time a table is built, keyed on
    * timeImage still being null. Being static, they are then shared by every later table.
    */
   public static Image timeNumbersImage;
   public static Image leftCardNum1Image;
   public static Image leftCardNum2Image;
   public static Image cardNumBackImage;
   public static Image autoImage;
   public static Image cardBackImage;
   public static Image cardSmallImage;
   public static Image colorImage;
   public static Image cardNumImage;
   public static Image blankImage;
   public static Image selectBoxImage;
   public static Image selectArrowImage;
   public static Image autoTipImage;
   public static Image spareImage;

   public static boolean isSpectating = false;
   public static byte lastStatus;
   /**
    * Set to 4 when a spectator is forced out, and to 1 when a seated player is sent away from the
    * table.
    */
   public static byte exitReason;
   /**
    * How many players other than the local one have rank 3; markPlayerReady recounts it after each
    * ready event.
    */
   public byte readyCount = 0;
   /**
    * onMusicChange does nothing unless this is -1.
    */
   public static byte roomState = -1;
   public static int scoreTotal;
   public static String[] names;

   public static String gameId = null;
   /**
    * Raised when an invite is started from the menu under style 2; resetGameState clears it.
    */
   public static boolean pendingInvite = false;
   /**
    * The room-info fields below are written together by setRoomInfo and read by drawRoomInfo.
    */
   private static String playerName = null;
   private static String levelText = null;
   private static int scoreValue = 0;
   private static int escapeRate = 0;
   private static int winRate = 0;
   /**
    * Insets for drawRoomInfo: index 0 is the left and right inset, index 1 is the top inset.
    */
   private static int[] layoutOffsets = {12, 8};

   /**
    * forceQuit sets this to 4 for the length of a forced exit, so that returnToMenu still runs
    * while isSpectating is true. It goes back to -1 afterwards.
    */
   private static int exitCode = -1;
   /**
    * Set to 3 when a kick is refused because the local player lacks the needed flag.
    */
   public byte pendingOp = 0;
   // Set while the player sits at or watches a table; GameScreen2 then ticks it once a second on 105
   // and hands it the taps on the centre soft key.
   public static boolean playing = false;
   public static boolean pendingReturn = false;
   public static byte enterState = 0;
   public static byte enterGameId = 0;
   public static boolean quickEnter = false;
   public static boolean waitingAck = false;
   public static String lastRoomCode = "";
   /**
    * Raised by resetGameState (mode 2 with retries) or by forceQuit(false). If it is still set
    * when timeoutCounter reaches 0, tick shows an expiry notice.
    */
   public static boolean retryPending = false;
   // The reconnect wait in seconds; -1 when none is pending.
   public static int timeoutCounter = -1;
   /**
    * infoShown, infoState and highlighted are set by setRoomInfo, which always sets infoState to
    * 4.
    */
   public static boolean infoShown = false;
   public static int infoState = 0;
   public static boolean highlighted = false;
   /**
    * Width of the player list, set to 240 minus two margins each time the list is opened from the
    * menu.
    */
   public static int listWidth;
   public Form captchaForm;
   public boolean captchaShown = false;
   /**
    * Captcha attempts left. showCaptcha lowers it before building each form and gives up on the
    * login once it reaches 0.
    */
   public int retryLeft = 7;

   /**
    * Builds the table as screen 105 and resets the static game flags. Those flags outlive earlier
    * table instances, so a new table must not inherit a started game, spectating or a pending
    * result from the last one.
    */
   public GameTable(GameScreen3 parent) {
      super(parent);
      this.screenId = 105;
      this.playerTable = new MatchSlots((short) 9);
      // Not 1 (the list screens' tab bar, whose '7' and '9' switch tabs): a table keeps those keys
      // (auto play, side panels) and shows no tab bar, as GameScreen.onShow sets it.
      kind = 7;
      defaultLevel = 4;
      gameStarted = false;
      isSpectating = false;
      loading = false;
      waitingForResult = false;
      gameId = null;

      menuAllowed = true;
      playing = true;
      // timeImage stands in for the whole set: if it is loaded, every image in this block was
      // loaded with it.
      if (timeImage == null) {
         GameTable.timeImage = AppUtils2.loadImage("time");
         GameTable.timeNumbersImage = AppUtils2.loadImage("timenums");
         GameTable.autoImage = AppUtils2.loadImage("auto");
         GameTable.autoTipImage = AppUtils2.loadImage("autotip");
         GameTable.cardBackImage = AppUtils2.loadImage("cardB");
         GameTable.cardSmallImage = AppUtils2.loadImage("cardS");
         GameTable.colorImage = AppUtils2.loadImage("color");
         GameTable.cardNumImage = AppUtils2.loadImage("cardnum");
         GameTable.leftCardNum1Image = AppUtils2.loadImage("leftcardnum1");
         GameTable.leftCardNum2Image = AppUtils2.loadImage("leftcardnum2");
         GameTable.cardNumBackImage = AppUtils2.loadImage("cardnumback");
         GameTable.selectBoxImage = AppUtils2.loadImage("selectBox");
         GameTable.selectArrowImage = AppUtils2.loadImage("selectArrB");
         GameTable.blankImage = AppUtils2.loadImage("blank");
         GameTable.spareImage = AppUtils2.loadImage("spare");
      }
   }

   /**
    * Writes the given status into the rank field of every entry. startGame passes 4 and
    * onPlayerEscape passes 2.
    */
   public void setAllStatus(byte status) {
      int len = this.playerTable.items.size();
      for (int i = 0; i < len; i++) {
         PlayerEntry e = (PlayerEntry) this.playerTable.items
               .elementAt(i);
         e.rank = status;
         e = null;
      }
   }

   /**
    * Draws the clock image at (x, y) and then centres the countdown digits on it. For a 40x40
    * clock at (10,10), the centre is (30,30). With a 100x12 digit strip, x becomes 30-10=20 and y
    * becomes 30-6+2=26, and the two digits are drawn from there.
    */
   public void drawTimer(Graphics g, int x, int y) {
      g.drawImage(GameTable.timeImage, x, y, 0);
      x += GameTable.timeImage.getWidth() >> 1;
      y += GameTable.timeImage.getHeight() >> 1;
      x -= GameTable.timeNumbersImage.getWidth() / 10;
      y -= GameTable.timeNumbersImage.getHeight() >> 1;
      y += 2;
      AppUtils2.drawNumber(this.countdown, 2, x, y, (byte) 1, g,
            GameTable.timeNumbersImage);
   }

   public abstract void onShow();

   public abstract void clearBoard();

   public abstract void updateAnimation();

   /**
    * Queues a type-1 popup with a fixed title and message and only the OK label.
    */
   public void showTrusteeWarning() {
      AppUtils2.enqueueScreen(new SidePanel(
            (byte) 1,
            "\u63d0\u793a",
            "\u7531\u4e8e\u60a8\u957f\u65f6\u95f4\u6ca1\u6709\u52a8\u4f5c,\u8fde\u7eed\u4e24\u6b21\u88ab\u7cfb\u7edf\u81ea\u52a8\u6258\u7ba1\u6e38\u620f,\u6b64\u5c40\u5c06\u4e00\u76f4\u6258\u7ba1\u81f3\u7ed3\u675f",
            null, AppUtils2.labelOk, -1,
            -7));
   }

   /**
    * Shows a captcha form built from image bytes sent by the server. If the data is null, no
    * longer than 20 bytes, or fails to decode, it queues an error popup and re-shows the table
    * instead. The form uses the canvas as its command listener, so the canvas handles its OK,
    * change-picture and Back commands.
    */
   public void showCaptcha(short typeId, byte[] imageData) {
      screenImage = null;
      // Data of 20 bytes or fewer is not decoded. A decode exception is swallowed and leaves
      // screenImage null, which sends the call down the error path.
      if (imageData != null && imageData.length > 20) {
         try {
            screenImage = Image.createImage(imageData, 0,
                  imageData.length);
         } catch (Exception e) {
         }
      }
      if (screenImage == null) {
         AppUtils2
               .enqueueScreen(new SidePanel(
                     (byte) 3,
                     "\u63d0\u793a",
                     "\u83b7\u53d6\u767b\u5f55\u9a8c\u8bc1\u7801\u56fe\u7247\u51fa\u9519!",
                     null, AppUtils2.labelExit, 8000,
                     -7));
         game.getTable().onShow();
      } else {
         captchaShown = true;
         captchaForm = new Form("");
         // After a failed attempt (errorCode below -10), a hint goes above the picture. The cards
         // screen's captchaHint is used if set; otherwise one of two fixed messages is chosen by
         // whether errorCode is -42.
         if (GameScreen2.errorCode < -10) {
            captchaForm
                  .append(game.getCards().captchaHint != null ? game.getCards().captchaHint
                        : (GameScreen2.errorCode == -42 ? "\u4e0a\u4e00\u4e2a\u9a8c\u8bc1\u7801\u5df2\u5931\u6548."
                              : "\u9a8c\u8bc1\u7801\u9519\u8bef,\u8bf7\u91cd\u65b0\u8f93\u5165!"));
         }
         // With retryLeft starting at 7, calls one to six show a form. The seventh call brings it
         // to 0, so the code returns to the table, queues a notice and calls
         // UiConfig.checkNetwork(true) without showing a form.
         retryLeft--;
         if (retryLeft <= 0) {
            onShow();
            displayHolder
                  .setCurrent(canvas);
            AppUtils2
                  .enqueueScreen(new SidePanel(
                        (byte) 3,
                        null,
                        "\u5df2\u8d85\u8fc7\u5141\u8bb8\u7684\u6b21\u6570,\u670d\u52a1\u5668\u4e2d\u6b62\u6b64\u6b21\u767b\u5f55!",
                        null, AppUtils2.labelOk, 6000,
                        -7));
            UiConfig.checkNetwork(true);
            return;
         }
         captchaForm
               .append("\u8bf7\u8f93\u5165\u56fe\u7247\u4e2d\u7684\u9a8c\u8bc1\u7801(\u4e0d\u533a\u5206\u5927\u5c0f\u5199):");
         ImageItem item = new ImageItem("", screenImage, 3, "", 0);
         captchaForm.append(item);
         // The input takes at most 4 characters. typeId 1 allows digits only, typeIds 2 to 7 (and
         // anything below 1) get the URL constraint, and 8 or more allow any text.
         inputField = new TextField("", "", 4,
               typeId == 1 ? TextField.NUMERIC
                     : (typeId < 8 ? TextField.URL : TextField.ANY));
         inputField.setLayout(Item.LAYOUT_EXPAND);
         captchaForm.append(inputField);

         captchaForm.addCommand(new Command(AppUtils2.labelOk,
               Command.OK, 1));
         if (retryLeft > 0) {
            captchaForm.addCommand(new Command(
                  "\u6362\u56fe", Command.OK, 2));
         }
         captchaForm.addCommand(new Command(
               AppUtils2.labelBack, Command.BACK, 1));
         captchaForm.setCommandListener(canvas);
         displayHolder.setCurrent(captchaForm);
      }
   }

   /**
    * Plays a sound and, when the player has left the table view during a running game, either
    * marks that a return is wanted or brings the player back. Nothing happens unless a game has
    * started and roomState is -1. On the table itself (tab 0 of screen 105) only the sound plays,
    * and the sound is skipped when cancel is true.
    */
   public static void onMusicChange(String room, boolean cancel) {
      if (!GameTable.gameStarted || GameTable.roomState != -1) {
         return;
      }
      if (!cancel) {
         AppUtils2.playSound((byte) 5, "mid");
      }
      if (GameScreen2.tabIndex != 0
            || canvas.screenId != 105) {
         // Spectators are never redirected. A player who has not cancelled gets the room text
         // stored as hintLine and waitingReturn raised. A player who has cancelled gets both
         // cleared and is sent straight back through returnToMenu.
         if (!GameTable.isSpectating) {
            if (!cancel) {
               waitingReturn = true;
               hintLine = room;
               GameScreen3.level = 2;
               return;
            }
            hintLine = null;
            waitingReturn = false;
            GameTable.returnToMenu();
         }
      }
   }

   /**
    * Shows a chat line from the player with the given number. Messages from others are added to
    * the chat history, and the local player's own echoes are not. The loop does not stop at the
    * first match, so two entries with the same number each show the line.
    */
   public void sendMessageToPlayer(String text, int number) {
      for (int i = 0; i < this.playerTable.items.size(); i++) {
         PlayerEntry e = (PlayerEntry) this.playerTable.items
               .elementAt(i);
         if (e.number == number) {
            if (number != GameScreen3.config.number) ChatScreen.addHistory(e.nickname, text);
            byte seat = MatchSlots.directionFor(e.seat);
            // In normal mode the message shows as a toast prefixed with the nickname. The number
            // is used instead when the nickname is empty or is just the number written out. In
            // simple mode it is drawn as a chat bubble at the seat's screen direction.
            if (!Config.useSimpleMode) {
               if (!e.nickname.equals(String.valueOf(e.number))
                     && e.nickname.length() != 0) {
                  showToast(new StringBuffer().append(e.nickname)
                        .append(":").append(text).toString());
               } else {
                  this.showToast(new StringBuffer().append(e.number)
                        .append(":").append(text).toString());
               }
            } else {
               showChat(text, seat);
            }
         }
      }
   }

   public int getCountdown() {
      return this.countdown;
   }

   public void setCountdown(int value) {
      this.countdown = value;
   }

   public MatchSlots getPlayerTable() {
      return this.playerTable;
   }

   public void setPlayerTable(MatchSlots table) {
      this.playerTable = table;
   }

   /**
    * Ends the table session. It saves a non-running game state, clears the board and session
    * flags, calls returnToMenu, and resets both RoundState ranks to 2. It then leaves for the
    * screen that matches gameMode. Mode 2 stops the current style screen, reapplies the current
    * mode and requests a page. Other modes leave the room at the current cursor cell and reset
    * that mode's input handler.
    */
   public void resetGameState() {
      AppUtils2.saveGameState(false);
      clearBoard();
      playing = false;
      loading = false;
      waitingForResult = false;
      ChatScreen.chatHistory = "";
      pendingInvite = false;
      waitingAck = false;
      ChatPanel.needsReset = true;
      GameTable.lastRoomCode = "";
      GameTable.returnToMenu();
      this.turnCount = 0;
      RoundState.levelRank = 2;
      RoundState.trumpRank = 2;
      if (GameTable.gameMode == 2) {
         UiConfig.getScreen(game.getPanel(),
               UiConfig.lastStyle).stop();
         game.getPainter()
               .applyAction(GameScreen3.currentMode);
         game.getPainter().requestPage();
         canvas.showScreen(
               (byte) 104, true);
         // Only in mode 2: if retries were counted, retryPending makes the next timeout in tick
         // show the expiry notice.
         if (GameTable.retryCount > 0) {
            retryPending = true;
         }
      } else if (GameTable.gameMode == 1) {
         UiConfig.getScreen(game.getPanel(),
               UiConfig.lastStyle).leaveRoom(
               GameScreen3.cursorCol,
               GameScreen3.cursorRow);
         game.getPointerHandler().reset();
         canvas.showScreen(
               (byte) 103, true);
      } else {
         UiConfig.getScreen(game.getPanel(),
               UiConfig.lastStyle).leaveRoom(
               GameScreen3.cursorCol,
               GameScreen3.cursorRow);
         game.getCommandHandler().reset();
         canvas.showScreen(
               (byte) 102, true);
      }
   }

   /**
    * Brings the display back to the table screen 105 on tab 0 and closes the player list if it is
    * open, re-showing the table. Spectators are skipped unless exitCode is 4, which is what lets a
    * forced spectator exit through resetGameState still run it.
    */
   public static void returnToMenu() {
      if (GameTable.isSpectating
            && GameTable.exitCode != 4) {
         return;
      }
      if (canvas.screenId != 105) {
         canvas.showScreen((byte) 105,
               false);
         GameScreen2.tabIndex = 0;
      }
      if (game.getPlayers().ready) {
         game.getPlayers().ready = false;
         game.getTable().onShow();
      }
   }

   /**
    * Ends spectating; it does nothing for a seated player. With force, exitCode is held at 4
    * around resetGameState so that returnToMenu is not skipped, then a notice is queued and
    * exitCode goes back to -1. Without force, only the style screen is stopped and retryPending is
    * raised. Both ways clear isSpectating last.
    */
   public void forceQuit(boolean force) {
      if (!GameTable.isSpectating) {
         return;
      }
      if (force) {
         GameTable.exitCode = 4;
         UiConfig.getScreen(game.getPanel(),
               UiConfig.lastStyle).stop();
         this.resetGameState();
         displayHolder
               .setCurrent(canvas);
         AppUtils2
               .enqueueScreen(new SidePanel(
                     (byte) 1,
                     null,
                     "\u4f60\u88ab\u5f3a\u5236\u9000\u51fa\u65c1\u89c2\u6e38\u620f\u72b6\u6001!",
                     null, AppUtils2.labelOk, 6000,
                     -7));
         GameTable.exitCode = -1;
      } else {
         UiConfig.getScreen(game.getPanel(),
               UiConfig.lastStyle).stop();
         retryPending = true;
      }
      GameTable.isSpectating = false;
   }

   /**
    * Marks the entry at the seat as ready (rank 3), or the fallback entry if none is found there,
    * and recounts readyCount. For example, entries with ranks 3, 3 and 2, where one of the rank-3
    * entries is the local player, give readyCount 1.
    */
   public void markPlayerReady(byte seat, int number, PlayerEntry fallback) {
      PlayerEntry e = MatchSlots.findByKey((short) seat,
            this.playerTable.items);
      if (e == null && fallback != null) {
         e = fallback;
      }
      if (e != null) {
         e.rank = (short) 3;
         MatchSlots.addOrReplace(e,
               this.playerTable.items);
         this.readyCount = 0;
         for (int i = 0; i < this.playerTable.items.size(); i++) {
            e = (PlayerEntry) this.playerTable.items
                  .elementAt(i);
            if (e.rank == 3
                  && e.number != GameScreen3.config.number) {
               this.readyCount += 1;
            }
         }
      }
      // The local rank is set even when no entry was found, because the check uses only the
      // number.
      if (number == GameScreen3.config.number) {
         GameScreen3.config.rank = (short) 3;
      }
   }

   /**
    * Handles a kick event. A spectator is forced out if the kicked number is the spectator's own
    * or belongs to anyone seated at this table. A seated player ignores kicks aimed at others. For
    * the player's own kick, the message is built from reason and data.
    */
   public void onPlayerKicked(int number, short reason, byte[] data) {
      // A spectator is forced out at most once, which is why the loop breaks on the first match.
      if (GameTable.isSpectating
            || number != GameScreen3.config.number) {
         if (GameTable.isSpectating) {
            GameTable.exitReason = 4;
            if (number != GameScreen3.config.number) {
               for (int i = 0; i < this.playerTable.items
                     .size(); i++) {
                  if (number == ((PlayerEntry) this.playerTable.items
                        .elementAt(i)).number) {
                     forceQuit(true);
                     break;
                  }
               }
            } else {
               this.forceQuit(true);
            }
         }
         return;
      }
      String message = "";
      // Reason 4 carries a big-endian int in the first four bytes, which goes into the message. If
      // data is shorter, the IOException leaves the value at 0.
      if (reason == (short) 4) {
         ByteArrayInputStream bsis = new ByteArrayInputStream(data);
         DataInputStream dist = new DataInputStream(bsis);
         int value = 0;
         try {
            value = dist.readInt();
         } catch (IOException e) {
         }
         message = new StringBuffer().append(
               "\u60a8\u88abQQ\u53f7\u4e3a").append(
               value).append(
               "\u7684\u73a9\u5bb6\u8e22\u51fa\u684c\u5b50!").toString();
      } else if (reason == (short) 6) {
         // Reason 6 carries a big-endian short in bytes 4 and 5; for example, 0x03 and 0xE8 give
         // 1000. Data must hold at least six bytes.
         byte[] raw = new byte[2];
         raw[0] = data[4];
         raw[1] = data[5];
         ByteArrayInputStream bsis = new ByteArrayInputStream(raw);
         DataInputStream dist = new DataInputStream(bsis);
         short value = -1;
         try {
            value = dist.readShort();
         } catch (IOException e) {
         }
         // Style 1 casts the table to GomokuScreen. If the game has not started and spareValue
         // lies strictly between 0 and spareRule, the player is removed at once with its own
         // 8-second notice, and this call returns. Otherwise the prefix is set only for code 0 and
         // stays empty for any other code.
         if (UiConfig.lastStyle == 1) {
            if (gameStarted
                  || !(((GomokuScreen) game
                        .getTable()).game.spareValue > 0
                        && ((GomokuScreen) game
                              .getTable()).game.spareValue < ((GomokuScreen) game
                                    .getTable()).game.spareRule)) {
               if (value == (short) 0) {
                  message = "\u7531\u4e8e\u7cfb\u7edf\u5347\u7ea7,";
               }
            } else {
               message = "\u8d85\u65f6\u672a\u5f00\u59cb,\u60a8\u88ab\u670d\u52a1\u5668\u8bf7\u51fa\u623f\u95f4.\n\u672a\u5b8c\u6210\u8981\u6c42\u5c40\u6570\u626315\u5206!";
               GameTable.exitReason = 1;
               displayHolder
                     .setCurrent(canvas);
               GameScreen3.config.rank = (short) 1;
               this.resetGameState();
               AppUtils2
                     .enqueueScreen(new SidePanel(
                           (byte) 1,
                           null,
                           message,
                           null,
                           AppUtils2.labelOk,
                           8000,
                           -7));
               return;
            }
         } else if (value == (short) 1) {
            message = "\u7531\u4e8e\u91cd\u590d\u767b\u9646,";
         } else if (value == (short) 2) {
            message = "\u7531\u4e8e\u6e38\u620f\u957f\u65f6\u95f4\u672a\u5f00\u59cb,";
         } else if (value == (short) 3) {
            message = "\u7ade\u6280\u6d3b\u52a8\u4e13\u7528,";
         } else if (value == (short) 1000) {
            message = "\u7531\u4e8e\u6389\u7ebf,";
         } else if (value == (short) 1001) {
            message = "\u7531\u4e8e\u8d22\u5bcc\u503c\u4e0d\u591f,";
         } else {
            message = new StringBuffer()
                  .append("\u672a\u77e5\u539f\u56e0(ID:")
                  .append(value).append(")")
                  .toString();
         }
         message = new StringBuffer().append(message).append("\n")
               .append(
                     "\u7cfb\u7edf\u8bf7\u60a8\u79bb\u5f00\u684c\u5b50!")
               .toString();
      } else {
         message = "\u7cfb\u7edf\u8bf7\u60a8\u79bb\u5f00\u684c\u5b50!";
      }
      // A reason-6 kick during a running game only shows a warning and keeps the player seated.
      // Every other case resets the table, sets the local rank to 1 and records exitReason 1.
      if (reason == (short) 6
            && gameStarted) {
         message = "\u6e38\u620f\u5ef6\u8fdf\u5f02\u5e38,\u8bf7\u6ce8\u610f!\n\u5982\u679c\u957f\u65f6\u95f4\u65e0\u53cd\u5e94,\u8bf7\u9000\u51fa\u540e\u91cd\u65b0\u767b\u5f55.";
      } else {
         GameTable.exitReason = 1;
         displayHolder
               .setCurrent(canvas);
         GameScreen3.config.rank = (short) 1;
         this.resetGameState();
      }
      // Kind-2 popups are removed from the queue as the loop scans it, before the kick notice is
      // queued.
      if (GameScreen2.popups.size() > 0) {
         for (int i = 0; i < GameScreen2.popups.size(); i++) {
            if (((SidePanel) GameScreen2.popups
                  .elementAt(i)).kind == 2) {
               GameScreen2.popups
                     .removeElementAt(i);
            }
         }
      }
      AppUtils2.enqueueScreen(new SidePanel(
            (byte) 1, null, message, null,
            AppUtils2.labelOk, 6000,
            -7));
   }

   /**
    * Forces a spectator out when the exit event names the spectator's own number.
    */
   public void onPlayerExit(int number) {
      if (GameTable.isSpectating
            && number == GameScreen3.config.number) {
         GameTable.exitReason = 4;
         this.forceQuit(true);
      }
   }

   /**
    * Removes a player who left. The event is ignored when the seat is empty or holds a different
    * number, so a late event cannot remove a newcomer. During a game the departure is reported as
    * an escape, a non-running state is saved and the board is cleared. A spectator watching that
    * seat is forced out.
    */
   public void onPlayerLeave(byte seat, int number) {
      PlayerEntry e = MatchSlots.findByKey((short) seat,
            this.playerTable.items);
      if (e == null || number != e.number) {
         return;
      }
      if (gameStarted) {
         this.showToast(new StringBuffer().append(e.nickname)
               .append("(").append(e.number).append(") ")
               .append(
                     "\u9003\u8dd1")
               .toString());
         AppUtils2.saveGameState(false);
      } else {
         this.showToast(new StringBuffer().append(e.nickname)
               .append("(").append(e.number).append(") ")
               .append(
                     "\u79bb\u5f00\u623f\u95f4")
               .toString());
      }
      MatchSlots.removeById(number,
            this.playerTable.items);
      if (gameStarted) {
         this.clearBoard();
      }
      if (GameTable.isSpectating
            && seat == GameScreen3.config.seat) {
         GameTable.exitReason = 4;
         this.forceQuit(true);
      }
   }

   /**
    * Marks a seated player offline with rank 5 and leaves the entry in place; removeEscapedPlayers
    * later drops entries with that rank. The same seat-and-number check as onPlayerLeave guards
    * the call, and the toast appears only during a game.
    */
   public void onPlayerOffline(byte seat, int number) {
      PlayerEntry player = MatchSlots.findByKey((short) seat,
            this.playerTable.items);
      if (player == null || number != player.number) {
         return;
      }
      player.rank = 5;
      MatchSlots.addOrReplace(player,
            this.playerTable.items);
      if (gameStarted) {
         this.showToast(new StringBuffer().append(player.nickname)
               .append("(").append(player.number).append(") ")
               .append(
                     "\u6389\u7ebf,\u8bf7\u7b49\u5f85")
               .toString());
      }
   }

   /**
    * Adds or replaces a player entry, giving it rank 2 if no game has started. When the entry is
    * the local player, it replaces GameScreen3.config but keeps the local rank that config held
    * before.
    */
   public void onPlayerJoin(PlayerEntry player) {
      if (player == null) {
         return;
      }
      if (!gameStarted) {
         player.rank = 2;
      }
      MatchSlots.addOrReplace(player, this.playerTable.items);
      short rank = (short) GameScreen3.config.rank;
      if (player.number == GameScreen3.config.number) {
         GameScreen3.config = player;
         GameScreen3.config.rank = rank;
      }
   }

   /**
    * During a game, gives the first entry with this number rank 4 and announces that player's
    * return. Outside a game the event is ignored.
    */
   public void onPlayerReconnect(int number) {
      int i;
      PlayerEntry e;
      if (!gameStarted) {
         return;
      }
      for (i = 0; i < this.playerTable.items.size(); i++) {
         e = (PlayerEntry) this.playerTable.items
               .elementAt(i);
         if (e.number == number) {
            this.showToast(new StringBuffer().append(
                  e.number).append("\u6389\u7ebf\u540e\u53c8\u56de\u6765\u4e86!")
                  .toString());
            e.rank = 4;
            break;
         }
      }
   }

   /**
    * Drops one offline (rank 5) entry per call, announcing it as an escape. The loop breaks right
    * after removeElementAt, so the shifted indices are never read. A spectator watching that seat
    * is forced out. A non-running game state is saved on every call.
    */
   public void removeEscapedPlayers() {
      if (game.getScore().state == 3) {
         GameTable.returnToMenu();
      }
      for (int i = 0; i < this.playerTable.items.size(); i++) {
         PlayerEntry e = (PlayerEntry) this.playerTable.items
               .elementAt(i);
         if (e.rank == 5) {
            this.showToast(new StringBuffer()
                  .append(((PlayerEntry) this.playerTable.items
                        .elementAt(i)).nickname)
                  .append("(")
                  .append(((PlayerEntry) this.playerTable.items
                        .elementAt(i)).number)
                  .append(")").append("\u9003\u8dd1").toString());
            this.playerTable.items.removeElementAt(i);
            if (GameTable.isSpectating
                  && e.seat == GameScreen3.config.seat) {
               GameTable.exitReason = 4;
               this.forceQuit(true);
            }
            break;
         }
      }
      AppUtils2.saveGameState(false);
   }

   /**
    * Stores what drawRoomInfo shows about a player entering. Names longer than 3 characters are
    * cut to their first 2 and followed by "...", so "abcd" becomes "ab..." while "abc" is kept.
    * name must not be null.
    */
   public static void setRoomInfo(String name, String level, int scoreVal,
         int escape, int win, boolean highlight) {
      if (name.length() > 3) {
         GameTable.playerName = new StringBuffer().append(
               name.substring(0, 2)).append("...").toString();
      } else {
         GameTable.playerName = name;
      }
      GameTable.levelText = level;
      GameTable.scoreValue = scoreVal;
      GameTable.escapeRate = escape;
      GameTable.winRate = win;
      GameTable.infoShown = true;
      GameTable.infoState = 4;
      GameTable.highlighted = highlight;
   }

   /**
    * Draws the room-info panel inside panel slot 0. The frame extends 15 px past the panel on each
    * side and 20 px below it, and the clip is 2 px narrower on the right. The layout is a title, a
    * separator, then three rows: name, level and score, escape rate and win rate.
    */
   public void drawRoomInfo(Graphics g) {
      drawFrame(g, panelX[0] - 15,
            panelY[0], panelW[0] + 30,
            panelH[0] + 20, 0);
      g.setClip(panelX[0] - 15,
            panelY[0], panelW[0] + 28,
            panelH[0] + 20);
      g.setFont(AppUtils2.menuFont);
      g.setColor(122, 193, 255);
      g.drawString(
            "\u4fe1\u606f\u63d0\u793a",
            panelX[0] + (panelW[0] >> 1),
            panelY[0] + GameTable.layoutOffsets[1],
            Graphics.HCENTER | Graphics.TOP);
      g.drawString(
            "\u73a9\u5bb6",
            panelX[0]
                  + GameTable.layoutOffsets[0],
            panelY[0] + GameTable.layoutOffsets[1]
                  + AppUtils2.menuFontMetrics[1] + 4, Graphics.LEFT
                  | Graphics.TOP);
      if (GameTable.highlighted) {
         g.setColor(255, 210, 0);
         // The name starts two menu-font widths in from the inset, leaving room for the label
         // drawn before it. It is coloured yellow when highlighted and white otherwise.
         g.drawString(GameTable.playerName,
               panelX[0]
                     + GameTable.layoutOffsets[0] + 2
                     * AppUtils2.menuFontMetrics[0],
               panelY[0] + GameTable.layoutOffsets[1]
                     + AppUtils2.menuFontMetrics[1] + 4, Graphics.LEFT
                     | Graphics.TOP);
      } else {
         g.setColor(255, 255, 255);
         g.drawString(GameTable.playerName,
               panelX[0]
                     + GameTable.layoutOffsets[0] + 2
                     * AppUtils2.menuFontMetrics[0],
               panelY[0] + GameTable.layoutOffsets[1]
                     + AppUtils2.menuFontMetrics[1] + 4, Graphics.LEFT
                     | Graphics.TOP);
      }
      g.setColor(122, 193, 255);
      g.drawString(
            "\u8fdb\u5165\u623f\u95f4",
            panelX[0]
                  + GameTable.layoutOffsets[0] + 2
                  * AppUtils2.menuFontMetrics[0]
                  + AppUtils2.menuFont.stringWidth(GameTable.playerName),
            panelY[0] + GameTable.layoutOffsets[1]
                  + AppUtils2.menuFontMetrics[1] + 4, Graphics.LEFT
                  | Graphics.TOP);
      // The right-hand column starts after the wider of the level text and the escape-rate text,
      // so the score and win rate line up under each other.
      int levelWidth = AppUtils2.menuFont.stringWidth(new StringBuffer()
            .append("\u7ea7   \u522b:").append(GameTable.levelText)
            .toString());
      int escapeWidth = AppUtils2.menuFont.stringWidth(new StringBuffer().append(
            "\u9003\u8dd1\u7387:%").append(GameTable.escapeRate)
            .toString());
      g.drawString(new StringBuffer().append("\u7ea7   \u522b:")
            .append(GameTable.levelText).toString(),
            panelX[0]
                  + GameTable.layoutOffsets[0],
            panelY[0] + GameTable.layoutOffsets[1] + 2
                  * AppUtils2.menuFontMetrics[1] + 2, Graphics.LEFT
                  | Graphics.TOP);
      g.drawString(
            new StringBuffer().append("\u79ef\u5206:")
                  .append(GameTable.scoreValue).toString(),
            panelX[0]
                  + GameTable.layoutOffsets[0] + (levelWidth > escapeWidth ? levelWidth : escapeWidth) + 2,
            panelY[0] + GameTable.layoutOffsets[1] + 2
                  * AppUtils2.menuFontMetrics[1] + 2, Graphics.LEFT
                  | Graphics.TOP);
      g.drawString(new StringBuffer()
            .append("\u9003\u8dd1\u7387:")
            .append(GameTable.escapeRate).append('%').toString(),
            panelX[0]
                  + GameTable.layoutOffsets[0],
            panelY[0] + GameTable.layoutOffsets[1] + 3
                  * AppUtils2.menuFontMetrics[1], Graphics.LEFT
                  | Graphics.TOP);
      g.drawString(new StringBuffer().append("\u80dc\u7387:")
            .append(GameTable.winRate).append('%').toString(),
            panelX[0]
                  + GameTable.layoutOffsets[0] + (levelWidth > escapeWidth ? levelWidth : escapeWidth) + 5,
            panelY[0] + GameTable.layoutOffsets[1] + 3
                  * AppUtils2.menuFontMetrics[1], Graphics.LEFT
                  | Graphics.TOP);
      g.setColor(50, 115, 171);
      g.drawLine(panelX[0]
            + GameTable.layoutOffsets[0],
            panelY[0]
                  + GameTable.layoutOffsets[1]
                  + AppUtils2.menuFontMetrics[1] + 2,
            panelX[0] + panelW[0]
                  - GameTable.layoutOffsets[0],
            panelY[0] + GameTable.layoutOffsets[1]
                  + AppUtils2.menuFontMetrics[1] + 2);
      // The clip is reset to a fixed 240x320 area rather than to the clip that was in force
      // before.
      g.setClip(0, 0, 240, 320);
   }

   /**
    * Seats a player, using the number as the nickname when the nickname is null or empty. If flag
    * bit 0x00080000 is set, the seat state is drawn and the room info is highlighted.
    */
   public void addPlayer(PlayerEntry player) {
      if (player == null) {
         return;
      }
      if (player.nickname == null
            || player.nickname.equals("")
            || player.nickname.length() == 0) {
         player.nickname = String.valueOf(player.number);
      }
      if ((player.flags & 0x00080000) == 0x00080000) {
         GameScreen.drawSeatState((byte) player.seat);
         setRoomInfo(player.nickname, game
                     .getLevelName(player.level),
                     player.level, player.escapeRate, player.winRate,
                     true);
      } else {
         setRoomInfo(player.nickname, game
                     .getLevelName(player.level),
                     player.level, player.escapeRate, player.winRate,
                     false);
      }
      // Before a game under styles 1 and 2, the extra and role values of players already seated
      // are reset to 0. Style 1 also clears the saved label. This runs before the newcomer is
      // stored, so the newcomer keeps its own values.
      if ((UiConfig.lastStyle == 2 || UiConfig.lastStyle == 1)
            && !gameStarted) {
         for (int i = 0; i < this.playerTable.items.size(); i++) {
            ((PlayerEntry) this.playerTable.items
                  .elementAt(i)).extra = 0;
            ((PlayerEntry) this.playerTable.items
                  .elementAt(i)).role = 0;
         }
         if (UiConfig.lastStyle == 1) {
            AppUtils2.saveLabel(null);
         }
      }
      if (UiConfig.lastStyle == 5) {
         this.turnCount = 0;
         RoundState.levelRank = 2;
         RoundState.trumpRank = 2;
      }
      MatchSlots.addOrReplace(player, this.playerTable.items);
   }

   /**
    * Removes a player reported as escaped, using the same seat-and-number guard as onPlayerLeave.
    * Under style 5, a seated player's RoundState ranks go back to 2. During a game the board is
    * cleared, every remaining entry gets status 2, and a seated player sees a 4-second notice.
    * Styles 0, 3 and 4 also play sound 4.
    */
   public void onPlayerEscape(byte seat, int number) {
      PlayerEntry e = MatchSlots.findByKey((short) seat,
            this.playerTable.items);
      if (e == null || number != e.number) {
         return;
      }
      MatchSlots.removeById(number,
            this.playerTable.items);
      if (UiConfig.lastStyle == 5
            && !GameTable.isSpectating) {
         RoundState.levelRank = 2;
         RoundState.trumpRank = 2;
      }
      if (gameStarted) {
         this.clearBoard();
         this.setAllStatus((byte) 2);
         if (!GameTable.isSpectating) {
            // Popups of kind 1 and 2 are removed as the loop scans the queue, before the escape
            // notice is queued.
            if (GameScreen2.popups.size() > 0) {
               for (int i = 0; i < GameScreen2.popups
                     .size(); i++) {
                  SidePanel p = (SidePanel) GameScreen2.popups
                        .elementAt(i);
                  if (p.kind == 2
                        || p.kind == 1) {
                     GameScreen2.popups
                           .removeElementAt(i);
                  }
               }
            }
            AppUtils2
                  .enqueueScreen(new SidePanel(
                        (byte) 1,
                        null,
                        new StringBuffer()
                              .append(e.nickname)
                              .append("(")
                              .append(e.number)
                              .append(") ")
                              .append("\u9003\u8dd1")
                              .toString(),
                        null, AppUtils2.labelOk, 4000,
                        -7));
         }
         if (UiConfig.lastStyle == 0
               || UiConfig.lastStyle == 3
               || UiConfig.lastStyle == 4) {
            AppUtils2.playSound((byte) 4,
                  "mid");
         }
      }
      if (GameTable.isSpectating
            && seat == GameScreen3.config.seat) {
         GameTable.exitReason = 4;
         this.forceQuit(true);
      }
   }

   /**
    * Starts a round. Players save a running game state and spectators skip the save. gameStarted
    * is set only after returnToMenu and the style-2 toast, but before onShow and setAllStatus(4),
    * so the subclass redraws in started mode.
    */
   public void startGame() {
      loading = false;
      AppUtils2.vibrate(200);
      if (!GameTable.isSpectating) {
         AppUtils2.saveGameState(true);
      }
      GameTable.returnToMenu();
      if (UiConfig.lastStyle == 2) {
         // In style 2, leadSeat 1 uses one fixed message. Seat 0 and any other seat pick one of
         // two words for the caller, and pendingRound 1 leaves out the opening phrase.
         if (GameScreen.leadSeat != 1) {
            this.showToast(new StringBuffer().append(
                  GameScreen.pendingRound == 1 ? ""
                        : "\u6e38\u620f\u5df2\u5f00\u59cb,").append(
                  GameScreen.leadSeat == 0 ? "\u53f3\u5bb6"
                        : "\u5de6\u5bb6").append("\u53eb\u5206").append("...")
                  .toString());
         } else {
            this.showToast("\u6e38\u620f\u5df2\u5f00\u59cb,\u672c\u5bb6\u53eb\u5206...");
         }
         GameScreen.musicMode = 0;
      }
      GameTable.waitingForResult = false;
      gameStarted = true;
      this.onShow();
      this.setAllStatus((byte) 4);
   }

   /**
    * Runs once per second while the table is active. It advances the animation and the countdown,
    * then counts down timeoutCounter only while it is positive. At 0 with retryPending set, both
    * are cleared, a notice is queued and screen 100 is shown. At 0 without retryPending, the
    * counter stays at 0. Returns whether the display is still on screen 105.
    */
   public boolean tick() {
      this.updateAnimation();
      if (this.countdown > 0) {
         --this.countdown;
      } else {
         this.countdown = 0;
      }
      if (GameTable.timeoutCounter > 0) {
         GameTable.timeoutCounter--;
         if (GameTable.timeoutCounter == 60) {
         }
         if (GameTable.timeoutCounter == 0
               && GameTable.retryPending) {
            GameTable.retryPending = false;
            GameTable.timeoutCounter = -1;
            AppUtils2
                  .enqueueScreen(new SidePanel(
                        (byte) 1,
                        null,
                        "\u60a8\u4e0a\u4e00\u4e2a\u6e38\u620f\u5c40\u610f\u5916\u4e2d\u65ad,\u65f6\u95f4\u592a\u4e45\u5df2\u4e0d\u80fd\u7ee7\u7eed\u6e38\u620f.",
                        null, AppUtils2.labelOk, 5000,
                        -7));
            canvas.showScreen(
                  (byte) 100, true);
         }
      }
      return canvas.screenId == 105;
   }

   /**
    * Runs a table menu entry picked by AppUtils2.getSelection()[0]; the command string is not
    * read. Returns true for entries 0, 1, 2, 3 and 8, and false for any other index.
    */
   public boolean handleMenuCommand(String command) {
      boolean handled = false;
      UsageStats.record(this.screenId);
      int[] sel = AppUtils2.getSelection();
      int idx = sel[0];
      switch (idx) {
         case 0:
            // Once the player list is open (its ready flag is set by entry 1), entry 0 adds the
            // selected player as a friend. It stops first with a popup if the user is not logged
            // in or the player is already a friend. With the list closed, entry 0 starts an invite
            // instead: under style 2 through the sprites screen, otherwise on screen 109.
            if (game.getPlayers().ready) {
               if (!game.getScore().loggedIn) {
                  AppUtils2.enqueueScreen(new SidePanel(
                        (byte) 1,
                        "\u63d0\u793a",
                        "\u6dfb\u52a0QQ\u597d\u53cb\u5931\u8d25\uff0c\u8bf7\u5148\u767b\u5f55QQ.", null,
                        AppUtils2.labelOk, 6000,
                        -7));
               } else if (game.getMapView().isFriend((long) game.getPlayers().selectedId)) {
                  AppUtils2.enqueueScreen(new SidePanel(
                        (byte) 1,
                        "\u63d0\u793a",
                        "\u6dfb\u52a0QQ\u597d\u53cb\u5931\u8d25\uff0c\u5bf9\u65b9\u5df2\u7ecf\u662f\u4f60\u7684QQ\u597d\u53cb.", null,
                        AppUtils2.labelOk, 6000,
                        -7));
               } else {
                  game.getMapView().addFriend(
                        game.getCommandListener(), game.getPlayers().selectedId);
               }
            } else {
               game.getNetwork().role = 105;
               if (UiConfig.lastStyle == 2) {
                  GameTable.pendingInvite = true;
                  game.getSprites().onShow();
               } else {
                  canvas.showScreen(
                        (byte) 109, true);
               }
            }
            handled = true;
            break;
         case 1:
            if (game.getPlayers().ready) {
               // The kick runs only when menu item 1 carries the kick label. Without the flag
               // checked by isFlagged, pendingOp 3 and a yes/no popup offer to get that flag
               // instead.
               if (AppUtils2.menuItems[1].equals("2.\u8e22\u4eba")) {
                  if (!game.getPlayers().isFlagged()) {
                     this.pendingOp = 3;
                     AppUtils2.enqueueScreen(new SidePanel(
                           (byte) 2,
                           "\u63d0\u793a",
                           "\u975e\u8d85\u7ea7\u73a9\u5bb6\u4e0d\u80fd\u8e22\u4eba,\u73b0\u5728\u5c31\u53bb\u5f00\u901a\u8d85\u7ea7\u73a9\u5bb6?",
                           AppUtils2.labelYes, AppUtils2.labelNo, 6000,
                           -7));
                  } else {
                     game.getPlayers().confirm();
                  }
               }
            } else {
               // With the list closed, entry 1 opens it over this table's players and sizes it to
               // the screen width minus both margins.
               game.getPlayers().onShow(this.playerTable);
               game.getPlayers().ready = true;
               listWidth = 240 - margin * 2;
            }
            handled = true;
            break;
         case 2:
            // Entry 2 sets returnScreen to 105 so that screen 115 comes back to this table when it
            // closes.
            Config.returnScreen = 105;
            canvas.showScreen((byte) 115, true);
            handled = true;
            break;
         case 3:
            // Entry 3 opens help at the game section and sets 105 as its return state.
            HelpMenuScreen.currentSection = HelpMenuScreen.gameSection;
            HelpMenuScreen.pendingState = 105;
            canvas.showScreen((byte) 111, true);
            handled = true;
            break;
         case 8:
            game.getDialog().setScreen((byte) 3, 0);
            canvas.showScreen((byte) 108, false);
            handled = true;
            break;
         default:
            break;
      }
      return handled;
   }
}
