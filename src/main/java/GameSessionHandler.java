/*
 * Receives each decoded server message through the PacketSender callbacks and turns it into client
 * state: login and captcha replies, the area, room and table lists, seating, quick-match and
 * reconnect placement, kick and chat notices, and the in-game packets of several card and board
 * games. Nearly all state is shared statics on GameScreen2, GameScreen3, GameTable, GameScreen,
 * TileHand and RoundState, plus components reached through game. The score object's state field
 * gates many handlers: this class sets it to 3 on the paths that enter play and to -1 when the
 * session is dropped. Failures queue a SidePanel through AppUtils2 and switch screens by id.
 * Per-game callbacks cast game.getTable() to that game's screen class, so they rely on that game's
 * table being the current one.
 */
import java.util.Vector;

public class GameSessionHandler implements PacketSender {
    /**
     * Root object. Every component used below (score, cards, table, painter, list handlers,
     * network layer) is fetched through its getters on each use rather than cached.
     */
    public GameScreen3 game;

    /**
     * Canvas taken from game.getCommandListener() once, in the constructor. Its screenId picks
     * branches below: 100 is shown when login fails or the session is dropped, 102 after an area
     * list arrives, 103 after a room list, 104 for the table pages and 105 for the game table.
     */
    public GameCanvas screen;

    /**
     * Text of the most recent notice. Handlers overwrite it and then build a SidePanel from it, so
     * its value only matters within one call.
     */
    public String message = "";

    /**
     * Set by sendTrade opcode 9 when a round cannot start and the room entry is requested again.
     * The next sendSlots call then takes players[0] as the table's player list, clears this flag
     * and returns before its state check.
     */
    public static boolean awaitingRoomSync = false;

    /**
     * Phase of the three-seat game on this client: 0 until a deal, 1 after sendBytes (bidding),
     * and 2 after a finished positive bid or a play-phase restore. sendFullState copies the
     * server's value, and sendPacket drops plays while it is 0.
     */
    public static byte roomMode = 0;

    private final byte timeoutSeconds = 10;

    /**
     * The canvas is read from game once here, so game must already hold its command listener when
     * the handler is built.
     */
    public GameSessionHandler(GameScreen3 game) {
        this.game = game;
        this.screen = this.game.getCommandListener();
    }

    /**
     * Drops the session after a network failure. The score is aborted, every queued panel is
     * discarded so the error panel with errorId is next, the saved credentials are cleared and the
     * network check is turned off. The client then goes to screen 100: the login form is reset if
     * that screen is already up, the screen switches when tabIndex is 0, and otherwise only the
     * score state becomes -1.
     */
    public void reportError(String errorId, Exception cause) {
        this.game.getScore().abort();
        // Clearing the queue before enqueuing keeps older notices from showing ahead of the error.
        AppUtils2.clearQueue();
        AppUtils2.enqueueScreen(new SidePanel((byte)1, "错误", new StringBuffer().append("网络连接可能中断! 请确认网络正常后重新登录服务器.错误ID:").append(errorId).toString(), null, AppUtils2.labelOk, -1, -7));
        // With pendingKick false, sendText ignores any later kick notice for this dropped session.
        this.game.getScore().pendingKick = false;
        this.game.getCards().cancelled = true;
        // turnCount and dataBuffer hold the account number and password hash copied by
        // prepareGameState. Zeroing them here, and in sendText type 1, forgets that login.
        GameScreen3.turnCount = 0;
        GameScreen3.dataBuffer = null;
        UiConfig.checkNetwork(false);
        if (this.screen.screenId == 100) {
            this.game.getCards().reset();
            this.game.getCards().refresh(false);
        } else if (GameScreen2.tabIndex == 0) {
            this.screen.showScreen((byte)100, true);
        } else {
            this.game.getScore().state = -1;
        }
        this.game.getCards().mode = 0;
    }

    @Override
    public String getName() {
        // Both queries delegate to the network layer; the handler keeps no connection state of its
        // own.
        return this.game.getNetworkLayer().getName();
    }

    @Override
    public boolean isReady() {
        return this.game.getNetworkLayer().isReady();
    }

    @Override
    public void disconnect() {
        // Logout is requested and loggedIn is cleared at once, without waiting for a server reply.
        this.game.getNetworkLayer().requestLogout();
        this.game.getScore().loggedIn = false;
    }

    @Override
    public void sendNotice(byte type, short code, String text) {
        // These flags are recorded only while the login waits. Each flag is set and never
        // cleared here.
        if (this.game.getScore().waiting) {
            // The checks are independent, so one notice can set two flags: type 15 with code 100
            // sets flags[0] and flags[2]. Outside the waiting window every notice is dropped.
            if (type == 15) {
                IdleMonitor score = this.game.getScore();
                score.flags[0] = true;
            }
            if (type == 11) {
                IdleMonitor score = this.game.getScore();
                score.flags[1] = true;
            }
            if (code == 100) {
                IdleMonitor score = this.game.getScore();
                score.flags[2] = true;
            }
        }
    }

    @Override
    public boolean canSend(byte type) {
        // Sending is allowed only at score state 3. The type argument is not consulted, so every
        // packet type gets the same answer.
        if (this.game.getScore().state != 3) {
            return false;
        }
        return true;
    }

    @Override
    public void sendTimed(int id, int q, short type, int[][] data, long extra) {
        // The arguments pass unchanged to the score object's latency report.
        this.game.getScore().reportLatency(id, q, type, data, extra);
    }

    /**
     * Login reply. A nonzero status ends the attempt with a notice picked by its code. Status 0
     * stores the account and installs the area list, then branches on the screen, on version (0 a
     * plain login, 1 quick match, 2 reconnect) and on roomId (0 placed, otherwise that request
     * failed).
     */
    @Override
    public void sendPlayerUpdate(short status, String[] playerNames, short[] playerIds, int[] levels, short version, short roomId, short gameType, short baseBet, short minBet, short maxBet, short maxPlayers, PlayerEntry[] entries, String extra1, String extra2) {
        // Score flags are cleared before either outcome, so a failed login also leaves no old
        // score state behind.
        this.game.getScore().resetAll();
        // Codes handled: 82 outdated but usable version, 83 version too old to log in, 81
        // unsupported handset, 95 wrong number or password, 101 user already in a game, 96 no
        // service permission, 99 and 102 user class refused. Any other code gives a generic
        // network failure.
        if (status != 0) {
            if (status == 82) {
                this.message = "您的软件版本有点旧,请及时更新!";
            } else if (status == 83) {
                this.message = "您的软件版本太旧,无法登录,请下载最新版本!";
            } else if (status == 81) {
                this.message = "游戏暂时不支持您的手机, 请留意我们的新版本发布!";
            } else if (status == 95) {
                this.message = "登录失败,请检查QQ号和密码是否输入正确!";
            } else if (status == 101) {
                this.message = "该用户正在游戏,您现在无法登录!";
            } else if (status == 96) {
                this.message = "您的QQ号码没有权限使用手机游戏业务,请尽快开通!";
            } else if (status == 102) {
                this.message = "服务器拒绝该类用户访问,请咨询客服查询具体事项!";
            } else if (status == 99) {
                this.message = "服务器拒绝该类用户访问,请咨询客服查询具体事项!";
            } else {
                this.message = "网络异常无法登录";
            }
            // The client returns to screen 100 before the notice is queued, and the cards
            // component is cancelled and refreshed so the user can retry.
            this.screen.showScreen((byte)100, false);
            AppUtils2.enqueueScreen(new SidePanel((byte)1, null, this.message, null, AppUtils2.labelOk, -1, -7));
            this.game.getCards().cancelled = true;
            this.game.getCards().mode = 0;
            this.game.getCards().refresh(false);
            // The stored password hash is dropped unless checkboxes[0] of the cards component is
            // set; without it the password must be typed again.
            if (!this.game.getCards().checkboxes[0]) {
                this.game.getCards().passwordHash = null;
            }
            this.screen.repaint();
            // dialogShown is reset so the next login does not start with the flag that the
            // reconnect branches below read.
            IdleMonitor.dialogShown = false;
            return;
        }
        // Runs only on success, so the account is saved only after the server has accepted it.
        prepareGameState();
        // A null list keeps the command handler's previous items. enterRoomWithPlayers below still
        // decides with the list passed in, not with the kept one.
        if (playerNames != null) {
            this.game.getCommandHandler().items = playerNames;
            this.game.getCommandHandler().itemCounts = levels;
            this.game.getCommandHandler().itemIds = playerIds;
        }
        // version is passed where updateGameCache expects its gameType, so its version-2 test
        // refers to the reconnect case.
        updateGameCache(roomId, version);
        // Screen 107 waits on this reply, and its loading flag is cleared whichever branch
        // follows.
        if (this.screen.screenId == 107)
            GameScreen2.loading = false;
        // Plain login from screen 100. The area list is shown, handleRoomState may continue a
        // pending action, and the queue is cleared so nothing queued before login shows over the
        // list.
        if (this.screen.screenId == 100 && version == 0) {
            enterRoomWithPlayers(playerNames);
            handleRoomState();
            AppUtils2.clearQueue();
        } else if (roomId == 0 && (version == 2 || version == 1)) {
            if (version == 1) {
                AppUtils2.clearQueue();
                // The arguments map by position onto sendStats: roomId (0 here) becomes its
                // status, gameType the area, baseBet the room, minBet the server, maxBet the table
                // and maxPlayers the seat. State 3 is set only after that call returns.
                sendStats(roomId, gameType, baseBet, minBet, maxBet, maxPlayers, entries, extra1, extra2);
                this.game.getScore().state = 3;
            } else {
                // Unless a dialog is already up, state is raised to at least 3 and the table
                // countdown takes pollCount before sendSetup places the player.
                if (!IdleMonitor.dialogShown) {
                    if (this.game.getScore().state < 3)
                        this.game.getScore().state = 3;
                    this.game.getTable().setCountdown(this.game.getScore().pollCount);
                }
                // Same positional mapping as the quick-match branch, with found fixed to true.
                sendSetup(true, gameType, baseBet, minBet, maxBet, maxPlayers, entries, extra1, extra2);
                IdleMonitor.dialogShown = false;
                handleRoomState();
                AppUtils2.clearQueue();
            }
            // Both placed branches arm kick notices and reset the cards component's mode.
            this.game.getScore().pendingKick = true;
            this.game.getCards().mode = 0;
        } else if (roomId != 0 && (version == 1 || version == 2)) {
            AppUtils2.clearQueue();
            if (!IdleMonitor.dialogShown) {
                String msg;
                if (version == 1) {
                    msg = "速配失败! ";
                } else {
                    msg = "断线重玩失败!";
                }
                AppUtils2.enqueueScreen(new SidePanel((byte)1, null, msg, null, AppUtils2.labelOk, -1, -7));
            }
            // A failed quick match falls back to the area list. A failed reconnect clears the
            // saved seat, then goes to the list when a dialog was showing, or drops to screen 100
            // otherwise.
            if (version == 1) {
                enterRoomWithPlayers(playerNames);
            } else if (version == 2) {
                resetRoomSettings();
                if (IdleMonitor.dialogShown) {
                    enterRoomWithPlayers(playerNames);
                    IdleMonitor.dialogShown = false;
                } else {
                    returnToLobby();
                }
            }
            this.screen.repaint();
        } else {
            // Any other combination, such as version 0 while not on screen 100, just shows the
            // list.
            enterRoomWithPlayers(playerNames);
        }
    }

    /**
     * Marks the saved seat coordinates as unset (-1). sendStats and sendSetup fill them:
     * selectedIndex holds the area, cursorRow the room, cursorCol the server, lastRow the table
     * and lastCol the seat.
     */
    private void resetRoomSettings() {
        GameScreen3.selectedIndex = -1;
        GameScreen3.cursorRow = -1;
        GameScreen3.cursorCol = -1;
        GameScreen3.lastCol = -1;
        GameScreen3.lastRow = -1;
        GameScreen2.loading = false;
    }

    private void reloadRoomPlayers() {
        // Re-enters the list with whatever items the command handler already holds, so no new data
        // is needed.
        enterRoomWithPlayers(this.game.getCommandHandler().items);
    }

    private void enterRoomWithPlayers(String[] playerNames) {
        // A null or empty list cannot be shown, so the client goes back to screen 100 instead.
        // Otherwise the list handler is reset and refreshed before the switch so screen 102 draws
        // from the start. State 0 and pendingKick true mark the session as logged in and listening
        // for kick notices.
        if (playerNames != null && playerNames.length > 0) {
            this.game.getCommandHandler().reset();
            this.game.getCommandHandler().refresh();
            this.screen.showScreen((byte)102, true);
            GameScreen2.tabIndex = 0;
            this.game.getScore().state = 0;
            applyRoomPlayers(playerNames);
            this.game.getScore().pendingKick = true;
            this.game.getCards().mode = 0;
        } else {
            returnToLobby();
        }
    }

    /**
     * Leaves the session for screen 100. The cards component is cancelled and refreshed, state
     * becomes -1 and pendingKick false, so sendText drops any later kick notice.
     */
    private void returnToLobby() {
        this.game.getCards().cancelled = true;
        this.game.getCards().mode = 0;
        this.game.getCards().refresh(false);
        this.screen.showScreen((byte)100, false);
        GameScreen2.tabIndex = 0;
        this.game.getScore().state = -1;
        this.game.getScore().pendingKick = false;
    }

    /**
     * Runs once per accepted login. The account number and password hash are copied into the
     * statics that reportError and a forced logout clear, the account is saved, and the usage
     * stats count the login. firstLoginTime is set only while it is still 0, so it keeps the time
     * of the first login.
     */
    private void prepareGameState() {
        GameScreen3.turnCount = this.game.getCards().qqNumber;
        this.game.getScore().isJoined = true;
        GameScreen3.dataBuffer = this.game.getCards().passwordHash;
        this.game.getCards().saveAccount(this.game.getCards().qqNumber, this.game.getCards().passwordHash);
        UsageStats.loginCount++;
        if (UsageStats.firstLoginTime == 0L)
            UsageStats.firstLoginTime = System.currentTimeMillis();
    }

    private void updateGameCache(short roomId, short gameType) {
        // Skipped only for a failed reconnect (roomId nonzero, version 2) with no dialog showing.
        // frameCount remembers the last account announced, and a post goes out only when qqNumber
        // differs from it, so logging in twice with the same number sends it once.
        if (roomId == 0 || gameType != 2 || IdleMonitor.dialogShown) {
            if (this.game.getCards().qqNumber != GameScreen3.frameCount) {
                Protocol.setUserId(this.game.getCards().qqNumber);
                this.game.getOverlayView().submitPost(this.game.getCards().passwordHash, "", "");
            }
            GameScreen3.frameCount = this.game.getCards().qqNumber;
        }
    }

    /**
     * names serves only as a null gate. The account list is reloaded from storage after accountIds
     * is cleared; the names themselves are not read.
     */
    public void applyRoomPlayers(String[] names) {
        if (names != null) {
            this.game.getCards().accountIds = null;
            this.game.getCards().loadAccounts();
        }
    }

    /**
     * Continues a pending action after login and returns whether it did. In score mode 1 with
     * pendingAction 2, the current style's display is refreshed and the list re-entered. In mode 2
     * with pendingAction 0, the game is entered. Every other mode, 4 to 6 included, returns false,
     * and the callers here ignore the result.
     */
    public boolean handleRoomState() {
        if (this.game.getScore().mode == 1) {
            if (this.game.getScore().pendingAction == 2) {
                Display2 sender = UiConfig.getScreen(this.game.getPanel(), UiConfig.lastStyle);
                sender.sendRefresh();
                reloadRoomPlayers();
                return true;
            }
        } else if (this.game.getScore().mode == 2) {
            if (this.game.getScore().pendingAction == 0) {
                GameScreen2.enterGame((byte)0);
                return true;
            }
        } else if (this.game.getScore().mode == 4 || this.game.getScore().mode == 5 || this.game.getScore().mode == 6) {
        }
        return false;
    }

    /**
     * Captcha reply. With flag set, data is the image and multiplier its parameter; it goes to the
     * cards component while state is -1 (as returnToLobby and reportError leave it) and to the
     * table otherwise, and errorCode is cleared. Without the flag, base becomes the hint text and
     * errorCode is entry negated (entry 3 gives -3) before submitCaptcha(1, null) is called on the
     * current style's display.
     */
    @Override
    public void sendBlob(boolean flag, byte[] data, short multiplier, String base, short entry) {
        if (flag) {
            if (this.game.getScore().state == -1) {
                this.game.getCards().onCaptcha(multiplier, data);
            } else {
                this.game.getTable().showCaptcha(multiplier, data);
            }
            GameScreen2.errorCode = 0;
        } else {
            this.game.getCards().captchaHint = base;
            GameScreen2.errorCode = entry * -1;
            Display2 sender = UiConfig.getScreen(this.game.getPanel(), UiConfig.lastStyle);
            sender.submitCaptcha((short)1, null);
        }
    }

    /**
     * Area list reply, with timer kept as the handler's itemTotal. The list is accepted when it is
     * non-null and either non-empty or tabIndex is not 0, so an empty list counts only on another
     * tab. Acceptance sets state 0, arms kick notices and switches to screen 102 only from screen
     * 100. A failure queues a timed notice (5000) and resets the cards component.
     */
    @Override
    public void sendList(String[] names, short[] frames, int[] scores, short timer) {
        this.game.getCommandHandler().itemTotal = timer;
        this.game.getCards().mode = 0;
        if (names != null && (names.length > 0 || GameScreen2.tabIndex != 0)) {
            this.game.getScore().state = 0;
            this.game.getScore().pendingKick = true;
            this.game.getCommandHandler().items = names;
            this.game.getCommandHandler().itemCounts = scores;
            this.game.getCommandHandler().itemIds = frames;
            if (this.screen.screenId == 100) {
                this.screen.showScreen((byte)102, true);
                this.game.getCommandHandler().reset();
            }
        } else {
            this.message = "区列表读取失败!";
            AppUtils2.enqueueScreen(new SidePanel((byte)1, null, this.message, null, AppUtils2.labelOk, 5000, -7));
            this.game.getCards().reset();
            this.screen.repaint();
        }
    }

    /**
     * Room list reply, stored in the pointer handler. It switches from screen 102 to 103 only
     * while a load is pending, so a list that arrives later refreshes the data without moving the
     * user. An empty or null list shows a notice only before state 3; during a game it is ignored.
     */
    @Override
    public void sendTable(String[] names, short[] frames, int[] scores, short[] triples, short timer) {
        this.game.getPointerHandler().itemTotal = timer;
        if (names != null && (names.length > 0 || GameScreen2.tabIndex != 0)) {
            this.game.getPointerHandler().itemValues = triples;
            this.game.getPointerHandler().items = names;
            this.game.getPointerHandler().itemCounts = scores;
            this.game.getPointerHandler().itemIds = frames;
            if (GameScreen2.loading && this.screen.screenId == 102) {
                this.game.getPointerHandler().reset();
                this.screen.showScreen((byte)103, true);
            }
        } else if (this.game.getScore().state < 3) {
            this.message = "房间列表读取失败!";
            this.screen.showScreen((byte)102, true);
            AppUtils2.enqueueScreen(new SidePanel((byte)1, null, this.message, null, AppUtils2.labelOk, 5000, -7));
            this.screen.repaint();
        }
    }

    /**
     * Table page reply. With awaitingRoomSync set, only players[0] is used, and it becomes the
     * game table's player list. Otherwise the reply is acted on only at state 2. slotCount is 0
     * when either array is null or their lengths differ (6 ids with 5 player lists gives 0). That,
     * a nonzero status, or any null player list shows an error.
     */
    @Override
    public void sendSlots(short status, short[] slotIds, Vector[] players) {
        if (awaitingRoomSync) {
            this.game.getTable().playerTable.items = players[0];
            awaitingRoomSync = false;
            return;
        } else if (this.game.getScore().state != 2) {
            return;
        }
        short slotCount = (short)((slotIds == null || players == null || players.length != slotIds.length) ? 0 : slotIds.length);
        boolean hasError = false;
        if (players != null)
            for (int i = 0; i < players.length; i++) {
                if (players[i] == null) {
                    hasError = true;
                    break;
                }
            }
        if (status != 0 || slotCount <= 0)
            hasError = true;
        // On error the room list is shown again only on tab 0, the painter's selection is reset
        // and loading ends, so the user can try again.
        if (hasError) {
            this.message = "无法取得房间桌子数据!";
            if (GameScreen2.tabIndex == 0)
                this.screen.showScreen((byte)103, true);
            this.game.getPainter().resetSelection();
            AppUtils2.enqueueScreen(new SidePanel((byte)1, null, this.message, null, AppUtils2.labelOk, 5000, -7));
            this.screen.repaint();
            GameScreen2.loading = false;
            return;
        }
        // Each table pairs its id with the player list at the same index.
        MatchSlots[] roomSlots = new MatchSlots[slotIds.length];
        for (int i = 0; i < roomSlots.length; i++) {
            roomSlots[i] = new MatchSlots(slotIds[i]);
            roomSlots[i].items = players[i];
        }
        this.game.getPainter().setTables(roomSlots);
        // setTables comes first so the painter has data before the screen switch or page change. A
        // page change moves the selection to the pending index, or to 0 when none is pending (-1).
        if (this.game.getPainter().refreshPending || this.game.getPainter().currentPage != this.game.getPainter().requestedPage) {
            if (this.game.getPainter().refreshPending) {
                this.game.getPainter().refreshPending = false;
                if (this.screen.screenId != 104)
                    this.screen.showScreen((byte)104, true);
                GameScreen2.tabIndex = 0;
            } else {
                this.game.getPainter().currentPage = this.game.getPainter().requestedPage;
                if (this.game.getPainter().pendingSelect > -1) {
                    this.game.getPainter().selectedIndex = this.game.getPainter().pendingSelect;
                } else {
                    this.game.getPainter().selectedIndex = 0;
                }
                this.game.getPainter().pendingSelect = -1;
            }
        }
        // loading is cleared on every successful path, including one with no page change.
        GameScreen2.loading = false;
        this.screen.repaint();
    }

    /**
     * Room entry reply. Status 31 means the room is full, 8 a bad room id, 84 too few points or
     * coins, and any other code a network failure; each of these queues a notice and calls
     * score.reset(1, 5). On success, entry becomes GameScreen3.config and timer the painter's
     * pageCount. The tables open on screen 104 when the id and player arrays are non-empty and of
     * equal length.
     */
    @Override
    public void sendSlot(short status, short[] slotIds, Vector[] players, PlayerEntry entry, short timer) {
        // loading ends first, so every outcome, failure included, releases the waiting screen.
        GameScreen2.loading = false;
        if (status != 0) {
            if (status == 31) {
                this.message = "房间满员,请选择较空闲的房间进入或使用快速游戏功能.";
            } else if (status == 8) {
                this.message = "房间ID错误,无法进入!";
            } else if (status == 84) {
                this.message = "积分或游戏币不够,无法进入房间!";
            } else {
                this.message = "网络异常,无法进入房间!";
            }
            AppUtils2.enqueueScreen(new SidePanel((byte)1, null, this.message, null, AppUtils2.labelOk, 5000, -7));
            this.game.getScore().reset((byte)1, 5);
            this.screen.repaint();
            return;
        }
        GameScreen3.config = entry;
        this.game.getPainter().pageCount = timer;
        if (slotIds != null && slotIds.length > 0 && players != null && players.length == slotIds.length) {
            MatchSlots[] roomSlots = new MatchSlots[slotIds.length];
            for (int i = 0; i < roomSlots.length; i++) {
                roomSlots[i] = new MatchSlots(slotIds[i]);
                roomSlots[i].items = players[i];
            }
            this.game.getPainter().setTables(roomSlots);
            this.screen.showScreen((byte)104, true);
        } else {
            AppUtils2.enqueueScreen(new SidePanel((byte)1, "提示", "网络异常,无法进入房间!", null, AppUtils2.labelOk, 5000, -7));
            this.game.getScore().reset((byte)1, 5);
            this.screen.repaint();
        }
    }

    /**
     * Sit-down reply. Status 15 or 16 means the table is full, 17 locked, 20 or 21 a score too low
     * for the others, and any other nonzero code unmet conditions; these call score.reset(2, 5).
     * On success the table's player list is replaced with a new Vector and filled through
     * addIfRoom.
     */
    @Override
    public void sendItemList(short status, PlayerEntry[] entries) {
        GameScreen2.loading = false;
        if (status != 0) {
            if (status == 15 || status == 16) {
                this.message = "此桌已满,请重新选择或使用快速游戏功能.";
            } else if (status == 17) {
                this.message = "该桌已被锁定! 请重新选择.";
            } else if (status == 20 || status == 21) {
                this.message = "您的积分过低,其他玩家拒绝您加入!请重新选择.";
            } else {
                this.message = "对不起,您达不到此房间的游戏条件,请重新选择.";
            }
            this.game.getScore().reset((byte)2, 5);
            AppUtils2.enqueueScreen(new SidePanel((byte)1, null, this.message, null, AppUtils2.labelOk, 5000, -7));
            this.screen.repaint();
            return;
        }
        this.game.getTable().clearBoard();
        GameTable.isSpectating = false;
        MatchSlots cubeSet = this.game.getTable().getPlayerTable();
        cubeSet.items = new Vector();
        if (entries != null) {
            PlayerEntry myEntry = null;
            for (int i = 0; i < entries.length; i++) {
                PlayerEntry player = entries[i];
                MatchSlots.addIfRoom(player, cubeSet.items);
                // The entry whose number equals GameScreen3.currentMode is the local player. It
                // becomes config, and its seat is kept in lastCol.
                if (player.number == GameScreen3.currentMode) {
                    GameScreen3.config = player;
                    GameScreen3.lastCol = player.seat;
                }
            }
        }
        // playing is set before the switch to screen 105.
        GameTable.playing = true;
        this.screen.showScreen((byte)105, true);
    }

    /**
     * Watch reply. Success marks the client a spectator and clears the board. The entries are
     * added to the player list the table already holds, and the game screen opens only when
     * entries is non-null. Failure (the player forbids watching or the game has not started) calls
     * score.reset(2, 5) and queues a notice.
     */
    @Override
    public void sendItems(boolean status, PlayerEntry[] entries) {
        if (status) {
            GameTable.isSpectating = true;
            GameScreen2.menuActive = false;
            GameScreen2.loading = false; // the watch request TableListPanel waits on is answered
            this.game.getTable().clearBoard();
            if (entries != null) {
                MatchSlots cubeSet = this.game.getTable().getPlayerTable();
                PlayerEntry myEntry = null;
                for (byte i = 0; i < entries.length; i = (byte)(i + 1)) {
                    PlayerEntry player = entries[i];
                    MatchSlots.addIfRoom(player, cubeSet.items);
                    if (player.number == GameScreen3.currentMode)
                        GameScreen3.config = player;
                }
                GameTable.playing = true;
                this.screen.showScreen((byte)105, true);
            }
        } else {
            GameScreen2.loading = false;
            this.message = "旁观失败,该玩家禁止旁观,或游戏未开始.";
            this.game.getScore().reset((byte)2, 5);
            AppUtils2.enqueueScreen(new SidePanel((byte)1, null, this.message, null, AppUtils2.labelOk, 5000, -7));
            this.screen.repaint();
        }
    }

    /**
     * Acknowledgement that returns to the table pages. On success, chat and invite state are
     * cleared and screen 104 opens on tab 0 unless screen 108 is showing; exitReason 5 then enters
     * the next game straight away with loading set. On failure the client stays a spectator.
     */
    @Override
    public void sendAck(boolean status) {
        GameScreen2.loading = false;
        if (status) {
            ChatScreen.chatHistory = "";
            GameTable.isSpectating = false;
            GameTable.pendingInvite = false;
            ChatPanel.needsReset = true;
            if (GameScreen2.tabIndex == 0 && this.screen.screenId != 108)
                this.screen.showScreen((byte)104, true);
            if (GameTable.exitReason == 5) {
                GameScreen2.loading = true;
                GameScreen2.enterGame(this.game.getScore().state);
            }
        } else {
            GameTable.isSpectating = true;
        }
    }

    /**
     * Table event dispatch by opcode: exits (1, 17), leaving (2), joining (3), going offline (4),
     * ready (5), escapees removed (10), reconnecting (15), escaping (16), a player added (11), a
     * kick result (13) and round start (9). Opcodes 3, 4 and 5 are dropped before state 3, and
     * unknown opcodes do nothing.
     */
    @Override
    public void sendTrade(byte opcode, PlayerEntry entry, int targetId, short amount, byte mode, byte flags, byte[] extra) {
        switch (opcode) {
            case 1:
                this.game.getTable().onPlayerExit(targetId);
                break;
            case 2:
                this.game.getTable().onPlayerLeave(mode, targetId);
                break;
            case 3:
                if (this.game.getScore().state < 3)
                    return;
                this.game.getTable().onPlayerJoin(entry);
                break;
            case 4:
                if (this.game.getScore().state < 3)
                    return;
                this.game.getTable().onPlayerOffline(mode, targetId);
                break;
            case 10:
                GameTable.retryCount = 0;
                this.game.getTable().removeEscapedPlayers();
                break;
            case 15:
                this.game.getTable().onPlayerReconnect(targetId);
                break;
            case 5:
                if (this.game.getScore().state < 3)
                    return;
                GameTable.retryCount = 0;
                this.game.getTable().markPlayerReady(mode, targetId, entry);
                break;
            case 16:
                this.game.getTable().onPlayerEscape(mode, targetId);
                break;
            case 17:
                this.game.getTable().onPlayerExit(targetId);
                break;
            case 11:
                this.game.getTable().addPlayer(entry);
                break;
            case 13:
                // extra's length goes along as a short, 0 when extra is null.
                this.game.getTable().onPlayerKicked(targetId, (extra == null) ? 0 : (short) extra.length, extra);
                break;
            case 9:
                // When GameTable.retryCount equals the saved table number the packet is ignored.
                // Otherwise the counter restarts at 0, as it does for opcodes 5 and 10 and in
                // sendStats.
                if (GameTable.retryCount == GameScreen3.lastRow)
                    return;
                GameTable.retryCount = 0;
                // A round begins only with a full table (rankCount seats) that is not three copies
                // of the same id. Otherwise the room entry is requested again, and the next
                // sendSlots call takes its first player list through awaitingRoomSync.
                if (this.game.getTable().playerTable.items.size() >= GameScreen3.rankCount && (
                        this.game.getTable().playerTable.items.size() != 3 || !isTripleMatch(this.game.getTable().playerTable.items))) {
                    // Example with rankCount 3: players numbered 7, 9 and 7 form a triple match,
                    // so no round starts. Players 7, 9 and 12 start it, raising state to 3 if it
                    // was lower.
                    if (this.game.getScore().state < 3)
                        this.game.getScore().state = 3;
                    this.game.getTable().startGame();
                    break;
                }
                Display2 sender = UiConfig.getScreen(this.game.getPanel(), UiConfig.lastStyle);
                // The table number is sent modulo 100, the same in-room index that the toast in
                // sendStats shows.
                sender.submitSelection(GameScreen3.selectedIndex, GameScreen3.cursorCol, GameScreen3.cursorRow, (short)(GameScreen3.lastRow % 100), (short)1);
                awaitingRoomSync = true;
                break;
        }
    }

    /**
     * True only for exactly three players with at least two equal numbers; ids 4, 8, 4 match
     * through ids[0] and ids[2]. Any other player count returns false.
     */
    public boolean isTripleMatch(Vector players) {
        boolean matched = false;
        int[] ids = new int[players.size()];
        for (int i = 0; i < players.size(); i++) {
            ids[i] = ((PlayerEntry)players.elementAt(i)).number;
        }
        if (players.size() == 3 && (ids[0] - ids[1] == 0 || ids[0] - ids[2] == 0 || ids[1] - ids[2] == 0))
            matched = true;
        return matched;
    }

    /**
     * Chat from senderId. The text up to and including the first colon is dropped, so 'A:hi' shows
     * as 'hi', and the table shows it at the sender. In style 2, messages from others also go to
     * the sprite message list under the sender's nickname, or under the number when the sender is
     * not at the table.
     */
    @Override
    public void sendMessageCode(String text, int senderId) {
        if (text != null) {
            AppUtils2.playSound((byte)1, "mid");
            int separator = text.indexOf(":");
            if (separator != -1)
                text = text.substring(separator + 1);
            this.game.getTable().sendMessageToPlayer(text, senderId);
            if (UiConfig.lastStyle == 2 && senderId != GameScreen3.currentMode) {
                String senderName = null;
                for (int i = 0; i < this.game.getTable().playerTable.items.size(); i++) {
                    PlayerEntry player = (PlayerEntry)this.game.getTable().playerTable.items.elementAt(i);
                    if (player != null && player.number == senderId) {
                        senderName = player.nickname;
                        break;
                    }
                }
                if (senderName == null)
                    senderName = Integer.toString(senderId);
                this.game.getSprites().addMessage(text, senderName, 2);
                ChatPanel.needsReset = false;
            }
            Object unused = null;
        }
    }

    /**
     * Quick-match placement. A failed status is retried up to three times through retryMatch, and
     * only the fourth failure shows a notice. On success the seat coordinates are stored, a new
     * player table is built from entries, and play opens when the local player is among them.
     */
    @Override
    public void sendStats(short status, short areaId, short roomId, short serverId, short tableId, short seatId, PlayerEntry[] entries, String areaName, String roomName) {
        GameScreen2.loading = false;
        this.game.getScore().entering = false;
        if (status != 0) {
            // Status 104 always retries with 2. Other codes retry with 4 while in a game (state 3)
            // and with 2 otherwise. loading is set again because another reply is awaited.
            if (this.game.getScore().idleCount < 3) {
                Display2 sender;
                if (status == 104) {
                    sender = UiConfig.getScreen(this.game.getPanel(), UiConfig.lastStyle);
                    sender.retryMatch((short)2);
                } else {
                    sender = UiConfig.getScreen(this.game.getPanel(), UiConfig.lastStyle);
                    sender.retryMatch((this.game.getScore().state == 3) ? (short)4 : (short)2);
                }
                // idleCount counts the tries: it is 0, 1 and 2 on the three retries and 3 on the
                // fourth failure, which gives up and resets it to 0.
                this.game.getScore().idleCount++;
                GameScreen2.loading = true;
                return;
            }
            // Status 30 reports that the room's conditions are not met; any other code reports
            // that no free seat was found.
            this.message = (status == 30) ? "对不起,您达不到此房间的游戏条件,请重新选择." : "在线用户过多,没有找到空位,请重新尝试.(或当前游戏已经开局)";
            AppUtils2.enqueueScreen(new SidePanel((byte)1, null, this.message, null, AppUtils2.labelOk, 5000, -7));
            // A player already in a game keeps its score state; others fall back through
            // score.reset(gameMode, 5).
            if (this.game.getScore().state != 3)
                this.game.getScore().reset(GameTable.gameMode, 5);
            this.game.getScore().idleCount = 0;
            GameTable.quickEnter = false;
            this.screen.repaint();
            return;
        }
        // The old player list is emptied before the coordinates are replaced.
        this.game.getTable().getPlayerTable().items.removeAllElements();
        this.game.getScore().idleCount = 0;
        GameScreen3.selectedIndex = areaId;
        GameScreen3.cursorRow = roomId;
        GameScreen3.cursorCol = serverId;
        GameScreen3.lastRow = tableId;
        GameScreen3.lastCol = seatId;
        // The new table holds the table number, with the area, server, room and table ids as its
        // bounds.
        MatchSlots tableSlots = new MatchSlots(GameScreen3.lastRow);
        tableSlots.setBounds(GameScreen3.selectedIndex, GameScreen3.cursorCol, GameScreen3.cursorRow, GameScreen3.lastRow);
        this.game.getTable().setPlayerTable(tableSlots);
        int count = (entries != null) ? entries.length : 0;
        GameScreen3.config = null;
        this.game.getTable().clearBoard();
        // addOrReplace keeps one entry per player. config ends as the local player's entry, or
        // null if none matched.
        for (int i = 0; i < count; i++) {
            if (entries[i] != null) {
                MatchSlots slots = this.game.getTable().getPlayerTable();
                MatchSlots.addOrReplace(entries[i], slots.items);
            }
            if (entries[i].number == GameScreen3.currentMode)
                GameScreen3.config = entries[i];
        }
        // Placement counts only when at least one entry came and one of them is the local player.
        if (count >= 1 && GameScreen3.config != null) {
            GameTable.retryCount = 0;
            GameScreen3.label = areaName;
            GameScreen3.footer = roomName;
            if (GameTable.gameMode == 2) {
                // six tables per page of the table list
                this.game.getPainter().requestedPage = (short)(GameScreen3.lastRow % 100 / 6);
                this.game.getPainter().currentPage = this.game.getPainter().requestedPage;
                // Example: table 215 gives 15 within the room, so page 2 and position 3, and the
                // toast reports table 16.
                this.game.getPainter().pendingSelect = GameScreen3.lastRow % 100 % 6;
            }
            // In modes 1 and 2 the list handlers are reset and the area's list is requested again,
            // so they match the new place.
            if (GameTable.gameMode == 1 || GameTable.gameMode == 2) {
                this.game.getPointerHandler().reset();
                this.game.getCommandHandler().reset();
                Display2 sender = UiConfig.getScreen(this.game.getPanel(), UiConfig.lastStyle);
                sender.requestList(GameScreen3.selectedIndex);
            }
            GameScreen2.showToast(new StringBuffer().append("您的游戏位置: ").append(GameScreen3.label).append(",").append(GameScreen3.footer).append(",").append("第").append(GameScreen3.lastRow % 100 + 1).append("桌").toString());
            // Quick enter does per-style setup once. Style 5 resets the table's turn count and
            // both Sheng Ji ranks to 2, style 3 sends the local seat, and styles 4 and 0 disable
            // the display unless Config.autoStart is set. The score is then reset to 3, and
            // spectating, chat and invite state are cleared.
            if (GameTable.quickEnter) {
                GameTable.quickEnter = false;
                if (UiConfig.lastStyle == 5) {
                    this.game.getTable().turnCount = 0;
                    RoundState.levelRank = 2;
                    RoundState.trumpRank = 2;
                } else if (UiConfig.lastStyle == 3) {
                    Display2 sender = UiConfig.getScreen(this.game.getPanel(), UiConfig.lastStyle);
                    sender.setSeat((byte)GameScreen3.config.seat);
                }
                if ((UiConfig.lastStyle == 4 || UiConfig.lastStyle == 0) && !Config.autoStart) {
                    Display2 sender = UiConfig.getScreen(this.game.getPanel(), UiConfig.lastStyle);
                    sender.setEnabled(false);
                }
                this.game.getScore().reset((byte)3, 5);
                GameTable.isSpectating = false;
                ChatScreen.chatHistory = "";
                GameTable.pendingInvite = false;
                ChatPanel.needsReset = true;
            }
            // Every queued popup except kind 4 (the server messages that sendRecord queues) is
            // removed. The index moves on only when an element is kept, since a removal shifts the
            // rest left; kinds 1, 4, 1 leave just the 4.
            if (GameScreen2.popups.size() > 0) {
                int index = 0;
                while (index < GameScreen2.popups.size()) {
                    if (((SidePanel)GameScreen2.popups.elementAt(index)).kind != 4) {
                        GameScreen2.popups.removeElementAt(index);
                    } else {
                        index++;
                    }
                }
            }
            // In a game (state 3) only a repaint is needed; otherwise tab 0 and the game table are
            // shown.
            if (this.game.getScore().state == 3) {
                this.screen.repaint();
            } else {
                GameScreen2.tabIndex = 0;
                GameTable.playing = true;
                this.screen.showScreen((byte)105, true);
            }
        } else {
            // The local player was not found. A notice is queued, score.reset(gameMode, 5) is
            // called, and the list for that mode is reloaded: table pages for 2, the room list for
            // 1, the area list otherwise.
            this.message = "无法读取速配的桌子的玩家信息,请重新尝试.";
            AppUtils2.enqueueScreen(new SidePanel((byte)1, "提示", this.message, null, AppUtils2.labelOk, 5000, -7));
            this.game.getScore().reset(GameTable.gameMode, 5);
            if (GameTable.gameMode == 2) {
                this.game.getPainter().requestPage();
            } else if (GameTable.gameMode == 1) {
                this.game.getPointerHandler().refresh();
            } else {
                this.game.getCommandHandler().refresh();
            }
            this.screen.repaint();
        }
    }

    /**
     * Server message list. Each action i queues its own kind-4 panel with the same text. Actions 1
     * and 2 get OK and Cancel buttons; others get a single OK in the second button slot. The
     * parallel arrays are read at the same index, and the count comes from actions alone.
     */
    @Override
    public void sendRecord(String text, byte[] actions, byte[] actionArgs, byte[] actionFlags, String[] senderIds, String[] senderNames) {
        int count = (actions == null) ? 0 : actions.length;
        for (int i = 0; i < count; i++) {
            byte action = actions[i];
            byte actionArg = actionArgs[i];
            byte actionFlag = actionFlags[i];
            String senderId = senderIds[i];
            String senderName = senderNames[i];
            SidePanel notice = new SidePanel((byte)4, "消息", text, (action != 1 && action != 2) ? null : AppUtils2.labelOk, (action != 1 && action != 2) ? AppUtils2.labelOk : AppUtils2.labelCancel, -1, -6);
            notice.mode = action;
            notice.alignment = actionArg;
            notice.cancelExits = actionFlag;
            notice.url = senderId;
            notice.extra = senderName;
            notice.category = 3;
            AppUtils2.enqueueScreen(notice);
        }
        // The canvas is made current again after the panels are queued. Screen 109 with network
        // mode 1 also resets the network component.
        GameScreen2.displayHolder.setCurrent(this.screen);
        if (this.screen.screenId == 109 && this.game.getNetwork().mode == 1)
            this.game.getNetwork().reset();
        this.screen.repaint();
    }

    /**
     * Kick and duplicate-login notices, acted on only while pendingKick is set. Type 3 is ignored.
     * Type 1 (logged in elsewhere) queues an exit-button panel of kind 3, clears the saved
     * credentials, restores the game type and menu label for the current style, and shows screen
     * 100. Type 2 (a possible duplicate login) only queues an OK panel. text is appended to the
     * message.
     */
    @Override
    public void sendText(byte type, String text) {
        if (!this.game.getScore().pendingKick)
            return;
        if (type == 3) {
        } else if (type == 1 || type == 2) {
            this.message = (type == 1) ? "对不起,您的号码在别处登录,您被迫下线!" : "您的号码可能有重复登录情况,建议退出游戏重新登录.";
            AppUtils2.enqueueScreen(new SidePanel((type == 1) ? (byte)3 : (byte)1, null, new StringBuffer().append(this.message).append(text).toString(), null, (type == 1) ? AppUtils2.labelExit : AppUtils2.labelOk, 10000, -7));
            if (type == 1) {
                GameScreen3.turnCount = 0;
                GameScreen3.dataBuffer = null;
                if (this.game.getScore().pendingKick) {
                    this.game.setGameType(UiConfig.lastStyle);
                    GameScreen2.menuLabels[0] = GameScreen3.gameNames[UiConfig.lastStyle];
                    this.screen.showScreen((byte)100, true);
                }
            }
        }
    }

    /**
     * Reconnect placement. The player list is emptied first. With found false, only the saved area
     * and index are cleared and loading ends. Otherwise the coordinates are stored as in sendStats
     * and the local entry is looked up.
     */
    @Override
    public void sendSetup(boolean found, short areaId, short roomId, short serverId, short tableId, short seatId, PlayerEntry[] entries, String areaName, String roomName) {
        this.game.getTable().getPlayerTable().items.removeAllElements();
        if (!found) {
            this.screen.repaint();
            GameScreen2.loading = false;
            GameScreen3.selectedIndex = -1;
            GameScreen3.lastIndex = -1;
            GameScreen2.loading = false;
            return;
        }
        GameScreen3.selectedIndex = areaId;
        GameScreen3.cursorRow = roomId;
        GameScreen3.cursorCol = serverId;
        GameScreen3.lastRow = tableId;
        GameScreen3.lastCol = seatId;
        GameScreen3.label = areaName;
        GameScreen3.footer = roomName;
        // If either name is null both become empty: area 'A' with a null room gives two empty
        // strings.
        if (GameScreen3.label == null || GameScreen3.footer == null) {
            GameScreen3.label = "";
            GameScreen3.footer = "";
        }
        MatchSlots tableSlots = new MatchSlots(GameScreen3.lastRow);
        tableSlots.setBounds(GameScreen3.selectedIndex, GameScreen3.cursorCol, GameScreen3.cursorRow, GameScreen3.lastRow);
        this.game.getTable().setPlayerTable(tableSlots);
        int count = (entries != null) ? entries.length : 0;
        GameScreen3.config = null;
        for (int i = 0; i < count; i++) {
            if (entries[i] != null) {
                MatchSlots slots = this.game.getTable().getPlayerTable();
                MatchSlots.addOrReplace(entries[i], slots.items);
            }
            if (entries[i].number == GameScreen3.currentMode)
                GameScreen3.config = entries[i];
        }
        // Found: the game table opens and timeoutCounter is set to 60. Not found: the interrupted
        // game is too old to resume, so a notice is queued and score.reset(0, 5) is called.
        if (count >= 1 && GameScreen3.config != null) {
            GameTable.playing = true;
            this.screen.showScreen((byte)105, true);
            GameScreen2.tabIndex = 0;
            GameTable.timeoutCounter = 60;
        } else {
            AppUtils2.enqueueScreen(new SidePanel((byte)1, "提示", "您上一个游戏局意外中断,时间太久已不能继续游戏.", null, AppUtils2.labelOk, 5000, -7));
            this.game.getScore().reset((byte)0, 5);
            this.screen.repaint();
            GameScreen2.loading = false;
        }
    }

    /**
     * Kick result text from the server. Text shorter than four characters is replaced with a kick
     * failure message, so '' and 'ok' both show that message.
     */
    @Override
    public void sendRequest(String text) {
        if (text.length() < 4)
            text = "踢人失败!";
        AppUtils2.enqueueScreen(new SidePanel((byte)1, null, text, null, AppUtils2.labelOk, 5000, -7));
    }

    /**
     * Logout notice. During a started game, a logged-out notice while game.ready is false only
     * sets UiConfig.retryCount to 10000 and keeps the table. Otherwise, when logged out, not ready
     * and at a state above -1, the session is dropped with error 65. Every other case turns the
     * network check off and clears ready and pendingKick quietly.
     */
    @Override
    public void setAutoRefresh(boolean loggedOut) {
        if (this.game.getScore().state == 3) {
            this.game.getTable();
            if (GameTable.gameStarted && loggedOut && !this.game.ready) {
                UiConfig.retryCount = 10000;
                return;
            }
        }
        // Example: state 3 before the game has started, logged out and not ready, reaches
        // reportError with id 65.
        if (loggedOut && !this.game.ready && this.game.getScore().state > -1) {
            reportError("65", new Exception("receive loginOut"));
        } else {
            UiConfig.checkNetwork(false);
            GameScreen2.loading = false;
            this.game.getScore().pendingKick = false;
            this.game.ready = false;
            this.screen.repaint();
        }
    }

    @Override
    public void setWaiting(boolean flag) {  }

    @Override
    public void setSilent(boolean flag) {
        // Xiangqi: the time settings this player sent were accepted (the game start follows) or
        // refused (the round is over; hands are raised again).
        if (flag)
            return;
        ChessScreen table = (ChessScreen)this.game.getTable();
        table.phase = 0;
        roundOver(table);
    }

    @Override
    public void setMuted(boolean flag) {
        // Xiangqi: the answer to this player's draw request; an accepted draw ends the game next.
        ChessScreen table = (ChessScreen)this.game.getTable();
        table.waitingReply = false;
        table.pendingResult = 0;
        table.drawOffered = true;
        GameScreen2.loading = false;
    }

    @Override
    public void setDebug(boolean flag) {
        // Xiangqi: the answer to this player's undo request; an accepted undo sends the board next.
        ChessScreen table = (ChessScreen)this.game.getTable();
        table.waitingReply = false;
        table.pendingResult = 0;
        GameScreen2.loading = false;
    }

    @Override
    public void setPaused(boolean flag) {  }

    /**
     * Game dissolved. With flag true the server dissolved the round, so exitReason becomes 6 and
     * resetGameState runs. With flag false an administrator dissolved it with points and coins
     * unchanged; the board is cleared, the game is marked not started and every seat is set to
     * status 2.
     */
    @Override
    public void setVisible(boolean flag) {
        AppUtils2.enqueueScreen(new SidePanel((byte)1, "提示",
                flag ? "服务器解散本局游戏!" : "网管解散游戏,\n您的积分游戏币不会改变",
                null, AppUtils2.labelOk, 4000, -7));
        if (flag) {
            GameTable.exitReason = 6;
            ((GameScreen)this.game.getTable()).resetGameState();
        } else {
            ((GameScreen)this.game.getTable()).clearBoard();
            GameTable.gameStarted = false;
            this.game.getTable().turnCount = 0;
            this.game.getTable().setAllStatus((byte)2);
        }
    }

    /**
     * Dissolution after three rounds with no bid, acted on only when flag is set. Both started
     * flags are cleared, the toast is emptied, a notice is queued, every seat is set to status 2,
     * and AppUtils2.sleep(800) is called.
     */
    @Override
    public void setLocked(boolean flag) {
        if (flag) {
            ((GameScreen)this.game.getTable()).clearBoard();
            GameTable.gameStarted = false;
            GameScreen.gameStarted = false;
            this.game.getTable().turnCount = 0;
            GameScreen2.showToast("");
            AppUtils2.enqueueScreen(new SidePanel((byte)1, "提示",
                    "连续三轮无人叫分,服务器解散本局游戏!",
                    null, AppUtils2.labelOk, 4000, -7));
            this.game.getTable().setAllStatus((byte)2);
            AppUtils2.sleep(800);
        }
    }

    @Override
    public void requestRetry() {  }

    @Override
    public void notifyServer() {  }

    @Override
    public void requestLogout() {  }

    @Override
    public void resetConnection() {  }

    @Override
    public void ping() {  }

    @Override
    public void sendDataBlob(byte seat, byte[] data) {
        // Mahjong: a seat's hand as the server holds it; the local one replaces the hand shown.
        CardTableScreen table = (CardTableScreen)this.game.getTable();
        // Direction 1 is the local seat in every handler here, so other seats' hands are ignored.
        // Zero bytes are skipped, so the hand holds only real tiles.
        if (MatchSlots.directionFor(seat) != 1)
            return;
        table.handCards.removeAllElements();
        for (int i = 0; i < data.length; i++)
            if (data[i] != 0)
                table.handCards.addElement(new Integer(data[i]));
        table.handCards = CardTableScreen.sortAscending(table.handCards);
        table.selectedIndex = 0;
    }

    @Override
    public void sendBlobByte(byte code, byte[] data) {
        // Big Two play by a seat: its card ids, none for a pass. The local player's own play is on
        // the table already and only sets the combination to beat.
        CardGameScreen table = (CardGameScreen)this.game.getTable();
        byte rel = MatchSlots.directionFor(code);
        int count = (data == null) ? 0 : data.length;
        // own is true only for the local player's own play; a spectator watching that seat still
        // has it drawn. Directions above 3 are ignored.
        boolean own = rel == 1 && !GameTable.isSpectating;
        if (rel > 3)
            return;
        // hasBomb, which sendBlobFlag sets for the diamond-3 holder, is cleared by any play or
        // pass.
        table.hasBomb = false;
        // A pass counts toward the three that end a trick in sendAckByte, and it empties that
        // seat's five slots.
        if (count == 0) {
            table.passCount++;
            for (int j = 0; j < 5 && !own; j++)
                table.slots[rel][j].cardId = -1;
            return;
        }
        table.passCount = 0;
        // The play is padded to five cards with code 0 for classify, so a two-card play is
        // classified as cards 0 and 1 with count 2. When classify returns null, the previous
        // combination type stays.
        Card[] cards = new Card[5];
        for (int j = 0; j < 5; j++) {
            cards[j] = new Card();
            cards[j].setCard(j < count ? data[j] : 0);
        }
        int[] kind = CardHand2.classify(cards, (short)count);
        table.comboSize = count;
        if (kind != null) {
            table.comboType = kind[0];
            table.comboKicker = kind[1];
            table.comboRank = kind[2];
        }
        if (!own) {
            for (int j = 0; j < 5; j++)
                table.slots[rel][j].setCard(j < count ? data[j] : 0);
            // Other seats lose count cards from their total; 13 becomes 11 after a pair.
            CardGameScreen.cardCounts[rel] -= count;
            table.sortHand(rel);
        }
    }

    /**
     * Deal in the three-seat game. Every per-round static is reset, the three seats' last plays
     * become face-down tiles (55) and their counts 17, the local hand is filled, the countdown is
     * 40, and roomMode becomes 1 for bidding.
     */
    @Override
    public void sendBytes(byte seat, byte[] data) {
        // A deal is ignored when GameTable.retryCount equals the saved table number, as with
        // sendTrade opcode 9.
        if (GameTable.retryCount == GameScreen3.lastRow)
            return;
        GameTable.retryCount = 0;
        GameScreen.landlordCalled = true;
        GameScreen.roomState = -1;
        GameScreen.callPhase = false;
        GameScreen.gameStarted = true;
        GameScreen.leadSeat = 0;
        GameScreen.trusted = true;
        GameScreen.showingMenu = false;
        if (GameScreen2.menuActive) {
            GameScreen2.menuActive = false;
            this.game.getTable().onShow();
        }
        TileHand.cards.removeAllElements();
        TileHand.selectedCards.removeAllElements();
        TileHand.selectedIndex = 0;
        // currentSlot and turnSeat of 4 mean no seat has played or won the bid yet; sendPacket
        // tests currentSlot for 4.
        GameScreen.currentSlot = 4;
        ((GameScreen)this.game.getTable()).turnSeat = 4;
        GameScreen.scoreDigit = 0;
        GameScreen.scoreValue2 = 1;
        ((GameScreen)this.game.getTable()).minCall = 0;
        TileHandEvaluator.reset();
        byte rel;
        for (rel = 0; rel < 3; rel = (byte)(rel + 1)) {
            GameScreen.slotFlags[rel] = 0;
            GameScreen.lastPlays[rel] = new Tile((byte)55);
            GameScreen.playedCards[rel].removeAllElements();
            GameScreen.seatMessages[rel] = "";
        }
        GameTable.scoreTotal = 0;
        ((GameScreen)this.game.getTable()).touchY = 0;
        ((GameScreen)this.game.getTable()).passTurns = 0;
        GameScreen.infoShown = false;
        // The deal sound plays only while the table's idleCount is 0. A spectator's idleCount
        // grows by one with each deal.
        if (((GameScreen)this.game.getTable()).idleCount == 0)
            AppUtils2.playSound((byte)2, "mid");
        GameScreen.leadSeat = MatchSlots.directionFor(seat);
        if (GameScreen.isSpectating)
            ((GameScreen)this.game.getTable()).idleCount = (byte)(((GameScreen)this.game.getTable()).idleCount + 1);
        int count = (data != null) ? data.length : 0;
        // Players, and spectators with handStatus 1, see the dealt ids, sorted. Other spectators
        // get the same number of face-down tiles.
        if (!GameScreen.isSpectating || (GameScreen.isSpectating && GameScreen.handStatus == 1)) {
            for (rel = 0; rel < count; rel = (byte)(rel + 1)) {
                byte cardId = data[rel];
                TileHand.cards.addElement(new Tile(cardId));
            }
            TileHand.cards = TileHandEvaluator.sortTiles(TileHand.cards);
        } else {
            // 55 stands for a face-down card
            for (rel = 0; rel < count; rel = (byte)(rel + 1))
                TileHand.cards.addElement(new Tile((byte)55));
        }
        ((GameScreen)this.game.getTable()).setCountdown(40);
        // When the local seat speaks first, it enters the call phase with currentCall 3 and a
        // minimum bid of 0.
        if (GameScreen.leadSeat == 1) {
            GameScreen.callPhase = true;
            GameTable.pendingInvite = false;
            ((GameScreen)this.game.getTable()).minCall = 0;
            GameScreen.currentCall = 3;
        }
        for (rel = 0; rel < 3; rel = (byte)(rel + 1)) {
            // slotFlags holds each seat's remaining card count: 17 after the deal and 20 for the
            // bid winner after sendPayload, lowered by each play in sendPacket.
            GameScreen.slotFlags[rel] = 17;
            GameScreen.seatMessages[rel] = "";
        }
        roomMode = 1;
        // pendingRound is still 1 only when the previous bidding finished and a new deal arrived
        // instead of play. That is why the redeal notice is shown.
        if (GameScreen.pendingRound == 1)
            GameScreen2.showPopup("玩家都未叫分,重新发牌");
        GameScreen.pendingRound = 0;
        if (this.screen.screenId != 105) {
            GameScreen2.tabIndex = 0;
            this.screen.showScreen((byte)105, false);
        }
        GameTable.pendingInvite = false;
    }

    /**
     * Bid from bidder. minCall keeps the highest bid so far (bids 1, 0, 3 leave 3), the seat's
     * label shows the bid or a pass, and nextSeat becomes leadSeat. A finished round stores the
     * highest bid as scoreDigit, and a positive one moves roomMode to 2 and redraws the table.
     */
    @Override
    public void sendFlags(byte bidder, byte bid, boolean finished, byte nextSeat) {
        byte seat = MatchSlots.directionFor(bidder);
        if (bid >= ((GameScreen)this.game.getTable()).minCall) {
            ((GameScreen)this.game.getTable()).minCall = bid;
        }
        byte highest = ((GameScreen)this.game.getTable()).minCall;
        GameScreen.seatMessages[seat] = bid > 0 ? new StringBuffer().append(bid).append("分").toString() : "不叫";
        // The local seat has just bid, so its call phase ends.
        if (seat == 1) {
            GameScreen.callPhase = false;
        }
        GameScreen.leadSeat = MatchSlots.directionFor(nextSeat);
        // When bidding finishes with a highest bid of 0, roomMode and the timer are left
        // unchanged. The pendingRound flag lets the next deal show the redeal notice.
        if (finished) {
            GameScreen.scoreDigit = highest;
            GameScreen.callPhase = false;
            GameScreen.pendingRound = 1;
            if (highest > 0) {
                ((GameScreen)this.game.getTable()).setCountdown(30);
                roomMode = 2;
                if (this.screen.screenId == 105) {
                    if (GameTable.pendingInvite) {
                        this.game.getSprites().onHide();
                    }
                    this.game.getTable().onShow();
                }
            }
            // Every seat's bid label is cleared once bidding finishes, whatever the result.
            for (int i = 0; i < GameScreen.seatMessages.length; i++) {
                GameScreen.seatMessages[i] = "";
            }
        } else {
            ((GameScreen)this.game.getTable()).setCountdown(30);
            // Bidding continues with 30 seconds. The local seat gets currentCall 3 when it is
            // next; otherwise landlordCalled is cleared.
            if (GameScreen.leadSeat == 1) {
                GameScreen.callPhase = true;
                GameTable.pendingInvite = false;
                GameScreen.currentCall = 3;
            } else {
                GameScreen.landlordCalled = false;
            }
        }
    }

    /**
     * Bottom cards revealed to the bid winner (seat). They show as lastPlays and, when the winner
     * is local, join the hand, as face-down tiles for a spectator without a visible hand. The
     * winner's count becomes 20 and it leads.
     */
    @Override
    public void sendPayload(byte seat, byte[] cards) {
        GameScreen2.resetCards();
        GameScreen.trusted = false;
        this.game.getTable().onShow();
        ((GameScreen)this.game.getTable()).turnSeat = MatchSlots.directionFor(seat);
        int count = cards != null ? cards.length : 0;
        for (byte i = 0; i < count; i++) {
            GameScreen.lastPlays[i] = new Tile(cards[i]);
            if (((GameScreen)this.game.getTable()).turnSeat == 1) {
                // The test reduces to spectating with a handStatus other than 1.
                if (GameScreen.isSpectating && (!GameScreen.isSpectating || GameScreen.handStatus != 1)) {
                    TileHand.cards.addElement(new Tile((byte)55));
                } else {
                    TileHand.cards.addElement(GameScreen.lastPlays[i]);
                }
            }
        }
        GameScreen.leadSeat = ((GameScreen)this.game.getTable()).turnSeat;
        boolean isMyTurn = true;
        // For a local winner the hand is sorted and landlordCalled is set, since it leads freely;
        // canPlayTurn decides skipFriend and the prompt. isMyTurn stays true for every other seat,
        // so only a local player unable to play gets 10 seconds instead of 30.
        if (GameScreen.leadSeat == 1) {
            TileHand.cards = TileHandEvaluator.sortTiles(TileHand.cards);
            GameScreen.landlordCalled = true;
            MeldAnalyzer.reset();
            if (isMyTurn = TileHand.canPlayTurn()) {
                GameScreen.skipFriend = true;
                GameTable.onMusicChange("该你出牌", false);
            } else {
                GameScreen.skipFriend = false;
            }
        }
        GameScreen.slotFlags[((GameScreen)this.game.getTable()).turnSeat] = 20;
        ((GameScreen)this.game.getTable()).setCountdown(isMyTurn ? 30 : 10);
        if (GameTable.roomState == -1) {
            AppUtils2.playSound((byte)0, "mid");
        }
    }

    @Override
    public void sendPairByte(byte seat, byte cardValue) {
        // Mahjong discard by a seat. The local player's own discard is on the table already; no one
        // has the turn until the next draw or claim.
        CardTableScreen table = (CardTableScreen)this.game.getTable();
        byte rel = MatchSlots.directionFor(seat);
        if (rel > 3)
            return;
        if (rel != 1 || GameTable.isSpectating) {
            table.playedCards[rel].addElement(new Integer(cardValue));
            if (rel == 1)
                CardTableScreen.removeValue(cardValue, table.handCards);
        }
        table.activeStack = rel;
        GameTable.defaultLevel = 4;
    }

    /**
     * Game state restore. mode becomes roomMode, the bottom is shown when exactly three cards
     * came, the local hand and every seat's table cards are rebuilt, counts become slotFlags, and
     * the bid score, multiplier and next seat are set.
     */
    @Override
    public void sendFullState(byte mode, byte landlord, byte bidScore, byte multiplier, byte turnSeat, boolean hasBottom, byte[] bottom, byte[] hand, Vector[] played, byte[] counts) {
        GameSessionHandler.roomMode = mode;
        if (hasBottom && bottom != null && bottom.length == 3) {
            for (int i = 0; i < 3; i++) {
                GameScreen.lastPlays[i] = new Tile(bottom[i]);
            }
        }
        TileHand.cards.removeAllElements();
        ((GameScreen)this.game.getTable()).idleCount++;
        int count = hand == null ? 0 : hand.length;
        boolean handVisible = false;
        for (byte i = 0; i < count; i++) {
            // Any tile other than 55 shows the hand is visible, so handStatus becomes 1; a hand of
            // only 55s gives 0.
            if (hand[i] != 55) {
                handVisible = true;
            }
            TileHand.cards.addElement(new Tile(hand[i]));
        }
        TileHand.cards = TileHandEvaluator.sortTiles(TileHand.cards);
        for (int i = 0; i < 3; i++) {
            // Seats with no table cards in the restore keep what they showed before.
            if (played[i] != null && played[i].size() > 0) {
                byte seat = MatchSlots.directionFor(i);
                GameScreen.playedCards[seat].removeAllElements();
                for (byte j = 0; j < played[i].size(); j++) {
                    GameScreen.playedCards[seat].addElement(new Tile(((Integer)played[i].elementAt(j)).byteValue()));
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            GameScreen.slotFlags[MatchSlots.directionFor(i)] = counts[i];
        }
        GameScreen2.loading = false;
        GameScreen.gameStarted = true;
        GameScreen.scoreDigit = bidScore;
        GameScreen.scoreValue2 = multiplier;
        GameScreen.leadSeat = MatchSlots.directionFor(turnSeat);
        GameScreen.handStatus = (byte)(handVisible ? 1 : 0);
        // In bidding (mode 1) trusted is set; otherwise turnSeat becomes the bid winner's
        // direction.
        if (GameSessionHandler.roomMode == 1) {
            GameScreen.trusted = true;
            String seatName = "";
            switch (GameScreen.leadSeat) {
                case 0:
                    {
                        String label = "右家";
                        break;
                    }
                case 1:
                    {
                        String label = "本家";
                        break;
                    }
                case 2:
                    {
                        String label = "左家";
                        break;
                    }
                default:
                    break;
            }
        } else {
            ((GameScreen)this.game.getTable()).turnSeat = MatchSlots.directionFor(landlord);
        }
    }

    /**
     * The byte is stored as GameTable.defaultLevel without any checks.
     */
    @Override
    public void sendCommand(byte cardValue) {
        GameTable.defaultLevel = cardValue;
    }

    /**
     * A play in the three-seat game. fromSeat becomes leadSeat, the seat that acts next; toSeat is
     * the seat that played, and an empty cards array is a pass. A play replaces that seat's table
     * cards and lowers its count, and a count reaching 0 ends the game.
     */
    @Override
    public void sendPacket(byte fromSeat, byte toSeat, byte[] cards, byte cardCount) {
        if (roomMode == 0)
            return;
        GameScreen.leadSeat = MatchSlots.directionFor(fromSeat);
        byte rel = MatchSlots.directionFor(toSeat);
        int count = (cards != null) ? cards.length : 0;
        if (rel == 1) {
            // For the local seat, when the reply's size differs from the cards the client shows as
            // played, those shown cards go back into the hand first; the reply's cards are then
            // taken out by id.
            if (!GameScreen.isSpectating && count != GameScreen.playedCards[1].size())
                for (int matchIdx = 0; matchIdx < GameScreen.playedCards[1].size(); matchIdx++) {
                    Tile myCard = (Tile)GameScreen.playedCards[1].elementAt(matchIdx);
                    TileHand.cards.addElement(myCard);
                }
            for (int matchIdx = 0; matchIdx < count; matchIdx++) {
                Tile playedCard = new Tile(cards[matchIdx]);
                // A spectator with a hidden hand drops one face-down tile per card. When the sizes
                // match for a player, the hand already lacks these cards and nothing is removed.
                if (GameScreen.isSpectating && GameScreen.handStatus != 1) {
                    TileHand.cards.removeElementAt(0);
                } else if (GameScreen.isSpectating || count != GameScreen.playedCards[1].size()) {
                    for (int i = 0; i < TileHand.cards.size(); i++) {
                        Tile handCard = (Tile)TileHand.cards.elementAt(i);
                        if (playedCard.id == handCard.id) {
                            TileHand.cards.removeElementAt(i);
                            break;
                        }
                    }
                }
            }
            TileHand.cards = TileHandEvaluator.sortTiles(TileHand.cards);
        }
        if (count > 0) {
            GameScreen.scoreValue2 = cardCount;
            // All labels clear when the same seat plays again after everyone else passed (rel
            // equals currentSlot), or on the first play since the deal (currentSlot 4).
            if (rel == GameScreen.currentSlot || GameScreen.currentSlot == 4) {
                GameScreen.seatMessages[0] = "";
                GameScreen.seatMessages[1] = "";
                GameScreen.seatMessages[2] = "";
            }
            GameScreen.currentSlot = rel;
            // Example: a seat with 17 cards that plays 5 drops to 12.
            GameScreen.slotFlags[rel] = (byte)(GameScreen.slotFlags[rel] - count);
            GameScreen.playedCards[rel].removeAllElements();
            for (byte b = 0; b < count; b = (byte)(b + 1))
                GameScreen.playedCards[rel].addElement(new Tile(cards[b]));
            // Only other seats' plays trigger effects: kinds 8 to 10 give a fog reset and sound 7,
            // and kinds 15 and 16 give a shake, sound 6 and a 200 vibration.
            if (rel != 1)
                switch (TileHandEvaluator.evaluateHand(GameScreen.playedCards[rel])) {
                    case 8:
                    case 9:
                    case 10:
                        if (Config.effectsEnabled)
                            GameScreen2.resetFog();
                        AppUtils2.playSound((byte)7, "mid");
                        break;
                    case 15:
                    case 16:
                        if (Config.effectsEnabled)
                            GameScreen2.startShake();
                        AppUtils2.playSound((byte)6, "wav");
                        AppUtils2.vibrate(200);
                        break;
                    default:
                        break;
                }
            // A seat with no cards left ends the game at once.
            if (GameScreen.slotFlags[rel] <= 0) {
                if (this.screen.screenId == 105)
                    this.game.getTable().onShow();
                if (rel == 1)
                    TileHand.cards.removeAllElements();
                GameScreen.gameStarted = false;
                GameScreen.gameEnded = true;
                return;
            }
        } else {
            GameScreen.seatMessages[rel] = GameScreen.passLabel;
        }
        // The next seat's old table cards are cleared unless it is the seat that just played.
        if (GameScreen.leadSeat != rel)
            GameScreen.playedCards[GameScreen.leadSeat].removeAllElements();
        GameScreen.seatMessages[GameScreen.leadSeat] = "";
        // landlordCalled is true when the next seat made the last play, so it leads freely.
        GameScreen.landlordCalled = (GameScreen.currentSlot == GameScreen.leadSeat);
        boolean isMyTurn = true;
        if (GameScreen.leadSeat == 1 && !GameScreen.isSpectating) {
            // With one card left and a free lead, the last card is played automatically and the
            // game ends.
            if (TileHand.cards.size() == 1 && GameScreen.landlordCalled) {
                ((GameScreen)this.game.getTable()).playLastCard();
                GameScreen.gameStarted = false;
                GameScreen.gameEnded = true;
                return;
            }
            // If the play to beat is kind 16 and the next seat does not lead, restartRound is
            // called and the method returns.
            if (TileHandEvaluator.evaluateHand(GameScreen.playedCards[GameScreen.currentSlot]) == 16 && !GameScreen.landlordCalled) {
                ((GameScreen)this.game.getTable()).restartRound();
                return;
            }
            MeldAnalyzer.reset();
            if (isMyTurn = TileHand.canPlayTurn()) {
                GameScreen.skipFriend = true;
                GameTable.onMusicChange("该你出牌", false);
            } else {
                GameScreen.skipFriend = false;
            }
            // When the local player cannot play and holds 1 to 3 cards, fewer than the play to
            // beat, restartRound is also called; an example is 2 cards against a 3-card play.
            if (!GameScreen.skipFriend && GameScreen.playedCards[GameScreen.currentSlot].size() > TileHand.cards.size() && TileHand.cards.size() < 4 && TileHand.cards.size() > 0) {
                ((GameScreen)this.game.getTable()).restartRound();
                return;
            }
        }
        // After the local seat's own play the evaluator resets; after its pass, only the selection
        // clears.
        if (rel == 1)
            if (count > 0) {
                TileHandEvaluator.reset();
            } else {
                TileHand.clearSelection();
            }
        // The timer restarts when a game is running and the next seat is not direction 0, and
        // always for spectators.
        if ((GameScreen.gameStarted && GameScreen.leadSeat != 0) || GameScreen.isSpectating)
            this.game.getTable().setCountdown(isMyTurn ? 30 : 10);
    }

    @Override
    public void sendOpcode(byte opcode) {
        // Xiangqi: a request from the opponent (10 draw, 20 undo, 30 time settings) or a setup
        // notice for the local player.
        ((ChessScreen)this.game.getTable()).showTimeSetup(opcode);
    }

    @Override
    public void sendBytesRaw(byte[] data) {  }

    @Override
    public void sendBlobFlag(boolean enabled, byte[] data) {
        // Big Two deal: the 13 cards of this hand; the flag marks the holder of the diamond 3,
        // who leads and must play it.
        CardGameScreen table = (CardGameScreen)this.game.getTable();
        // data must hold 13 card ids. Every seat starts at 13 cards with its five play slots empty
        // (created if needed), and the selection starts on the last card, index 12.
        for (int i = 0; i < 13; i++)
            CardHand2.deck[i].setCard(data[i]);
        for (int i = 0; i < 4; i++) {
            CardGameScreen.cardCounts[i] = 13;
            for (int j = 0; j < 5; j++) {
                if (table.slots[i][j] == null)
                    table.slots[i][j] = new Card();
                table.slots[i][j].cardId = 0;
            }
        }
        table.boardView.sortDeck(table.sortMode);
        table.selectedIndex = 12;
        table.comboSize = 0;
        table.passCount = 0;
        table.hasBomb = enabled;
        table.isLeading = enabled;
    }

    @Override
    public void sendBlobWithBytes(byte[] cards, byte seat, byte kind, byte count, byte[] extra) {
        // Mahjong deal: the local hand (a 0 ends it), the dealer, who draws first, the wild tile the
        // result shows, and two dice.
        CardTableScreen table = (CardTableScreen)this.game.getTable();
        table.clearRoundData();
        for (int i = 0; i < 4; i++) {
            table.playedCards[i].removeAllElements();
            table.cardIds[i].removeAllElements();
            table.cardTypes[i].removeAllElements();
        }
        table.handCards.removeAllElements();
        // The hand ends at the first 0, so 3, 5, 0, 7 gives 3 and 5.
        for (int i = 0; i < cards.length && cards[i] != 0; i++)
            table.handCards.addElement(new Integer(cards[i]));
        table.handCards = CardTableScreen.sortAscending(table.handCards);
        table.wildCount = kind;
        table.resetTurnState();
        table.selectedIndex = 0;
        // defaultLevel holds the direction of the seat with the turn, here the dealer. sendPairC
        // and sendQuadByte set it the same way, and 4 means no one.
        GameTable.defaultLevel = MatchSlots.directionFor(seat);
        table.setCountdown(30);
    }

    @Override
    public void sendFullBlob(byte seat, byte[] cards, byte count, byte[] counts, boolean[] shown, byte[] scores, byte[][] hands, boolean finished) {  }

    @Override
    public void sendExtended(byte seat, byte phase, byte round, byte turn, int score, byte multiplier, int timeLeft, int bonus, byte[] cards, byte flags) {
        // Gomoku game end: the winner's seat (2 a draw), the reason (0 five, 4 resigned, 5 time,
        // 8 forbidden point, 9 draw agreed, 12 board full), the winner's and the loser's points.
        // The winner's tally is the score the board shows; hands are raised again.
        GomokuScreen table = (GomokuScreen)this.game.getTable();
        // The seat < 2 test leaves every tally unchanged for a draw. Example: seat 0 wins with 12
        // and bonus -12, so seat 0's extra grows by 1 and its score by 12, while the other's score
        // drops by 12.
        for (int i = 0; i < table.playerTable.items.size() && seat < 2; i++) {
            PlayerEntry entry = (PlayerEntry)table.playerTable.items.elementAt(i);
            entry.extra += (entry.seat == seat) ? 1 : 0;
            entry.score += (entry.seat == seat) ? score : bonus;
        }
        // The board stops sending moves and waiting for replies before the round ends.
        table.game.networked = false;
        table.game.awaitingReply = false;
        GameScreen2.loading = false;
        roundOver(table);
    }

    /**
     * Three-seat game result, handled only at state 3. Each seat's score goes to seatInfo as text,
     * every revealed hand is copied as sorted tiles, and endGame runs with a countdown of 2. The
     * game table is then shown with endPending set.
     */
    @Override
    public void sendVectors(Vector[] hands, int[] scores) {
        if (this.game.getScore().state != 3)
            return;
        GameScreen.musicMode = 1;
        if (scores != null && scores.length == 3)
            for (int i = 0; i < 3; i++)
                ((GameScreen)this.game.getTable()).seatInfo[i][2] = new StringBuffer().append(scores[i]).append("").toString();
        int count = (hands != null) ? hands.length : 0;
        if (GameScreen.playerHands == null)
            GameScreen.playerHands = new Vector[3];
        for (int i = 0; i < count; i++) {
            int size = (hands[i] != null) ? hands[i].size() : 0;
            // Hand vectors are reused when present and created otherwise.
            if (GameScreen.playerHands[i] != null) {
                GameScreen.playerHands[i].removeAllElements();
            } else {
                GameScreen.playerHands[i] = new Vector();
            }
            for (int j = 0; j < size; j++)
                GameScreen.playerHands[i].addElement(new Tile(((Integer)hands[i].elementAt(j)).byteValue()));
        }
        for (int i = 0; i < GameScreen.playerHands.length; i++)
            GameScreen.playerHands[i] = TileHandEvaluator.sortTiles(GameScreen.playerHands[i]);
        ((GameScreen)this.game.getTable()).endGame();
        ((GameScreen)this.game.getTable()).setCountdown(2);
        if (this.screen.screenId != 105) {
            GameScreen2.tabIndex = 0;
            this.screen.showScreen((byte)105, false);
        }
        GameTable.pendingInvite = false;
        GameScreen.endPending = true;
        this.game.getCommandListener().repaint();
    }

    @Override
    public void sendDetailedState(byte phase, byte landlord, byte turnSeat, byte bidScore, int multiplier, byte[] bottom, byte[] counts, byte[] hand, Vector[] played, byte reserveSeat, byte countdown) {
        ((GameScreen)this.game.getTable()).clearBoard();
        // Players, not spectators, return to game mode 0.
        if (!GameTable.isSpectating) {
            GameTable.gameMode = 0;
        }
        // config must already be set by a setup or reconnect, because its status is written with
        // no null check.
        GameScreen3.config.rank = 4;
        ((GameScreen)this.game.getTable()).turnSeat = MatchSlots.directionFor(landlord);
        // Phase 1 is bidding: there is no bid winner yet (turnSeat 4), and idleCount comes from
        // the stored counter.
        if (phase == 1) {
            ((GameScreen)this.game.getTable()).turnSeat = 4;
            ((GameScreen)this.game.getTable()).idleCount = (byte)AppUtils2.loadCounter();
        }
        GameScreen.leadSeat = MatchSlots.directionFor(turnSeat);
        GameScreen.scoreDigit = bidScore;
        GameScreen.scoreValue2 = multiplier;
        int bottomCount = bottom == null ? 0 : bottom.length;
        for (int i = 0; i < bottomCount; i++) {
            GameScreen.lastPlays[i] = new Tile(bottom[i]);
        }
        int seatCount = counts != null ? counts.length : 0;
        for (int i = 0; i < seatCount; i++) {
            GameScreen.slotFlags[MatchSlots.directionFor(i)] = counts[i];
        }
        int handCount = hand == null ? 0 : hand.length;
        Vector myHand = new Vector();
        // At most slotFlags[1] tiles are taken, the local seat's count.
        for (int i = 0; i < handCount && i < GameScreen.slotFlags[1]; i++) {
            myHand.addElement(new Tile(hand[i]));
        }
        int playedCount = played == null ? 0 : played.length;
        byte[] playedSizes = new byte[3];
        // playedSizes is indexed by direction and counts each seat's cards on the table.
        for (int i = 0; i < playedCount; i++) {
            playedSizes[MatchSlots.directionFor(i)] = (byte)(played[i] != null ? played[i].size() : 0);
        }
        if (GameScreen.playedCards == null) {
            GameScreen.playedCards = new Vector[3];
        }
        for (int i = 0; i < playedCount; i++) {
            byte seat = MatchSlots.directionFor(i);
            if (played[i] != null) {
                if (GameScreen.playedCards[seat] != null) {
                    GameScreen.playedCards[seat].removeAllElements();
                } else {
                    GameScreen.playedCards[seat] = new Vector();
                }
                int size = played[i].size();
                for (int j = 0; j < size; j++) {
                    GameScreen.playedCards[seat].addElement(new Tile(((Integer)played[i].elementAt(j)).byteValue()));
                }
            }
        }
        GameTable.defaultLevel = reserveSeat;
        // Bidding restore: the minimum bid is the current bid score, the local seat gets the call
        // prompt if it is next, the bottom is face-down, and roomMode is 1.
        if (phase == 1) {
            ((GameScreen)this.game.getTable()).minCall = (byte)GameScreen.scoreDigit;
            if (GameScreen.leadSeat == 1) {
                GameScreen.callPhase = true;
                GameTable.pendingInvite = false;
                GameScreen.currentCall = 3;
            }
            for (int i = 0; i < 3; i++) {
                GameScreen.lastPlays[i] = new Tile((byte)55);
            }
            roomMode = 1;
        } else {
            roomMode = 2;
            GameScreen.landlordCalled = false;
            // Play restore: the seat that made the play to beat is inferred from the table.
            // Example with the local seat next: if neither other seat shows cards, the local seat
            // leads freely; if the left seat (2) shows cards, that is the play to beat, otherwise
            // the right seat (0).
            if (GameScreen.leadSeat == 1) {
                if (playedSizes[0] == 0 && playedSizes[2] == 0) {
                    GameScreen.landlordCalled = true;
                } else if (playedSizes[2] > 0) {
                    GameScreen.currentSlot = 2;
                } else if (playedSizes[0] > 0) {
                    GameScreen.currentSlot = 0;
                }
                GameScreen.playedCards[1].removeAllElements();
                TileHandEvaluator.reset();
            } else if (GameScreen.leadSeat == 0) {
                if (playedSizes[1] > 0) {
                    GameScreen.landlordCalled = true;
                    GameScreen.currentSlot = 1;
                } else if (playedSizes[2] > 0) {
                    GameScreen.currentSlot = 2;
                }
            } else if (GameScreen.leadSeat == 2) {
                if (playedSizes[1] > 0 && playedSizes[0] == 0) {
                    GameScreen.landlordCalled = true;
                    GameScreen.currentSlot = 1;
                } else if (playedSizes[0] > 0) {
                    GameScreen.currentSlot = 0;
                }
            }
            // The bid winner holds 20 cards at most, so played plus remaining below 20 means
            // tricks were played earlier; then seats showing nothing, other than the next one, are
            // marked as passed. Example: 15 left with 2 on the table gives 17.
            if (playedSizes[((GameScreen)this.game.getTable()).turnSeat] + GameScreen.slotFlags[((GameScreen)this.game.getTable()).turnSeat] < 20) {
                for (int i = 0; i < 3; i++) {
                    if (playedSizes[i] == 0 && i != GameScreen.leadSeat) {
                        GameScreen.seatMessages[i] = GameScreen.passLabel;
                    }
                }
            }
        }
        // The local hand is replaced only when its count is positive.
        if (GameScreen.slotFlags[1] > 0) {
            TileHand.cards = TileHandEvaluator.sortTiles(myHand);
        }
        ((GameScreen)this.game.getTable()).setCountdown((int)countdown);
        GameScreen.gameStarted = true;
        GameScreen2.loading = false;
        // A pending reconnect countdown (60 is set in sendSetup) is cancelled now that the
        // game state has arrived.
        if (GameTable.timeoutCounter >= 0) {
            GameTable.timeoutCounter = -1;
        }
        this.game.getTable().onShow();
        this.screen.repaint();
        this.game.getCommandListener().serviceRepaints();
    }

    @Override
    public void sendComplex(byte seat, byte[] cards, byte[] counts, byte round, byte turn, int[] scores, int[] totals, byte mode, Vector groups) {
        // Mahjong round result: the kind (0 a drawn game), two 128-byte blocks, the winner's seat and
        // winning tile, each seat's points, the totals, the fan total and the winner's hand.
        CardTableScreen table = (CardTableScreen)this.game.getTable();
        table.clearRoundData();
        // A kind of 0 takes a fixed label. Otherwise the label is the direction name of the
        // winner's seat (round), with & 3 keeping the index inside the four names. wildCount then
        // holds the winning tile and totalScore the fan total.
        table.wildLabel = (seat == 0) ? "\u8352\u724c" : GameTable.names[MatchSlots.directionFor(round) & 3];
        table.wildCount = turn;
        table.totalScore = mode;
        for (int i = 0; i < 4; i++)
            table.roundScores[i] = scores[i];
        table.topRowCards = groups;
        CardTableScreen.showingResult = true;
        GameTable.defaultLevel = 4;
        roundOver(table);
    }

    @Override
    public void sendGroups(byte seat, byte[][] cards, int[][] scores, int[] totals, int[] counts, byte round, byte mode) {
        // Xiangqi board as the server holds it after an undo: the point grid, every piece's
        // point, the last move's from and to points, the side to move and the move count.
        ChessScreen table = (ChessScreen)this.game.getTable();
        ChessBoard board = table.board;
        board.indexGrid = cards;
        board.pieces = scores;
        board.hintFrom = totals;
        board.hint = counts;
        board.currentSide = round;
        board.moveCount = mode;
        // 32 is one past the last piece index (sendShorts accepts 0 to 31), so no piece is
        // selected.
        board.selectedIndex = 32;
        table.undoAccepted = false;
    }

    @Override
    public void sendAckByte(byte value) {
        // Big Two turn: the seat to play. Its last play leaves the table; after three passes the
        // trick is over and it leads afresh.
        CardGameScreen table = (CardGameScreen)this.game.getTable();
        byte rel = MatchSlots.directionFor(value);
        // Only the seat to play loses its shown cards, unless three passes ended the trick. In
        // that case all four seats' slots clear, comboSize resets and the seat leads (isLeading
        // true).
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 5; j++)
                if (i == rel || table.passCount >= 3)
                    table.slots[i][j].cardId = 0;
        if (table.passCount >= 3) {
            table.comboSize = 0;
            table.passCount = 0;
        }
        table.pendingAction = rel;
        table.turnSeat = rel;
        table.isLeading = table.comboSize == 0;
        if (rel == 1 && !GameTable.isSpectating)
            table.updateCanPlay();
        table.setCountdown(30);
    }

    @Override
    public void sendPair(int first, int second) {
        // Sheng Ji turn: the seat to play and the defenders' points.
        RoundState table = (RoundState)this.game.getTable();
        table.turnCount = second;
        table.state = 3;
        table.phase = MatchSlots.directionFor(first);
        // Only a local player, not a spectator, gets firstTurn and has its playable cards worked
        // out from the trick so far.
        if (table.phase == 1 && !GameTable.isSpectating) {
            table.firstTurn = true;
            table.updatePlay(RoundState.seatHands[table.currentSeat], RoundState.hand);
        }
        table.setCountdown(30);
    }

    @Override
    public void sendTriple(byte seat, byte kind, byte[] data) {  }

    @Override
    public void sendPlayers(int id, int[] first, int[] second, byte mode, boolean enabled) {
        // Xiangqi game end: each seat's points and extra points; the score panel shows until
        // Continue.
        ChessScreen table = (ChessScreen)this.game.getTable();
        if (table.statuses == null)
            table.statuses = new String[2];
        for (int i = 0; i < 2; i++) {
            PlayerEntry entry = MatchSlots.findByKey((short)i, table.playerTable.items);
            table.names2[i] = (entry != null) ? entry.nickname : "";
            table.avatars[i] = (entry != null) ? entry.level : 0;
            table.statuses[i] = "";
            table.points[i] = first[i];
            table.extraPoints[i] = second[i];
        }
        table.waitingReply = false;
        table.pendingResult = 0;
        GameScreen2.loading = false;
        table.phase = 6;
        roundOver(table);
    }

    @Override
    public void sendReset() {  }

    @Override
    public void sendByteCode(byte code) {  }

    @Override
    public void sendInt(int value) {
        // Gong Zhu turn: the seat to play. After four plays the trick is cleared and that seat leads.
        CardTableScreen2 table = (CardTableScreen2)this.game.getTable();
        boolean trickDone = true;
        // The trick is done only when all four seats show cards. With three shown, nothing is
        // cleared and seatIndex keeps the trick's leader.
        for (int i = 0; i < 4; i++)
            trickDone &= table.playedSets[i].getSize() > 0;
        for (int i = 0; i < 4 && trickDone; i++)
            table.playedSets[i].clear();
        table.phase = 2;
        table.round = MatchSlots.directionFor(value);
        if (trickDone)
            table.seatIndex = table.round;
        table.awaitingTurn = table.round == 1;
        table.setCountdown(30);
    }

    @Override
    public void sendPairC(byte seat, byte value) {
        // Mahjong draw: the seat that draws and so has the turn; the tile comes only to that player.
        CardTableScreen table = (CardTableScreen)this.game.getTable();
        GameTable.defaultLevel = MatchSlots.directionFor(seat);
        // Other seats' draws, and a 0 tile, add nothing; a drawn tile is selected at the end of
        // the hand.
        if (GameTable.defaultLevel == 1 && value != 0) {
            table.handCards.addElement(new Integer(value));
            table.selectedIndex = table.handCards.size() - 1;
        }
        table.setCountdown(30);
    }

    @Override
    public void sendPairB(byte seat, byte value) {
        // Mahjong table info, the reply to the room index the table sends on entering: its two
        // bytes are kept, and the table may now raise its hand.
        CardTableScreen table = (CardTableScreen)this.game.getTable();
        table.byteBuffer[0] = seat;
        table.byteBuffer[1] = value;
        table.infoLoaded = true;
    }

    @Override
    public void sendLargeBlock(byte seat, byte[] cards, byte round, byte turn, int score, int total, byte mode, byte level, byte[] seats, byte[] counts, byte[] kinds, byte[] states, byte flags, byte[] extra, boolean finished) {  }

    @Override
    public void sendShorts(short first, short second, short third, short fourth, short fifth, short sixth) {
        // Xiangqi: a move as ChessSender writes it: the piece, the captured point's piece, from and
        // to. The local player's move was made before it went out, so only a piece still on its
        // from point moves.
        ChessBoard board = ((ChessScreen)this.game.getTable()).board;
        // The piece must still stand on the from point (third, fourth). An echo of the local move,
        // already made, fails this test and is ignored.
        if (first >= 0 && first < 32 && board.pieces[first][0] == third && board.pieces[first][1] == fourth)
            board.move(first, new int[] {fifth, sixth});
    }

    @Override
    public void sendIntBlob(int id, int kind, byte[] data) {  }

    @Override
    public void sendSettings(boolean enabled, int first, boolean active, int second, byte mode) {
        // Sheng Ji reply to the table greeting: the levels of seats 0/2 and 1/3 and the game type;
        // the table is ready for its keys.
        RoundState table = (RoundState)this.game.getTable();
        RoundState.levelRank = first;
        RoundState.trumpRank = second;
        table.gameType = mode;
        RoundState.ready = true;
    }

    @Override
    public void sendFlagBytes4(boolean enabled, byte first, byte second, byte third, byte fourth) {  }

    @Override
    public void flush() {  }

    @Override
    public void sendRoomState(boolean[] flags, boolean enabled, int mode, boolean active, int round, int turn, int seat, boolean[] ready, int[] scores, int[] totals, int[] counts, int[][] hands, int[] bids, int[][] played, int[][] history, int base, int multiplier, int timeLeft, int level, int winCount, int loseCount, int drawCount, int rank, int total) {  }

    @Override
    public void sendIntQuint(int id, byte seat, int first, int second, int third) {  }

    @Override
    public void sendGrid(int id, boolean[] flags, int[] rows, int[] columns, int width, int height, int left, int top, int right, int bottom, int step, int count, int[] values, int total, byte mode) {
        // Sheng Ji deal: the declarer (4 until trump is called), the hand, the levels of seats 0/2
        // and 1/3, the level played, the seconds for calling and the state (1 calling). The level
        // cards and jokers in the hand are what the player may call with; when the calling time
        // is up the table says so (sink.onEnd).
        RoundState table = (RoundState)this.game.getTable();
        table.clearParties();
        table.clearPlays();
        RoundState.levelRank = left;
        // trumpRank takes the other side's level. With levels 5 and 9, playing level 5 gives 9 and
        // playing level 9 gives 5.
        RoundState.trumpRank = (left == width) ? height : width;
        // Card values are set with trump 0 (no trump suit yet) before the hand is converted.
        shengJiValues(table, 0);
        RoundState.hand = table.applyValues(table.cardValues, shengJiCards(rows));
        for (int i = 0; i < 6; i++)
            table.callCounts[i] = 0;
        // callCounts counts what may be called: the jokers (suit 0, ranks 14 and 15) at 4 and 5,
        // and the level cards of suits 1 to 4 at 0 to 3. Level 14 matches rank 1, the ace, so with
        // level 14 an ace of suit 2 adds to callCounts[1].
        for (int i = 0; i < RoundState.hand.length; i++) {
            ByteFlags card = RoundState.hand[i];
            if (card.valueC == 0)
                table.callCounts[card.valueD - 10]++;
            else if (card.valueD == (left == 14 ? 1 : left))
                table.callCounts[card.valueC - 1]++;
        }
        for (int i = 0; i < 4; i++)
            for (int k = 0; k < 10; k++)
                table.stateTable[i][k] = new int[4];
        // ownSeat is the declarer's direction, or 4 when id is 4 or more. The seat fields set to 4
        // mean none yet.
        table.ownSeat = (id < 4) ? MatchSlots.directionFor(id) : 4;
        table.flagSeat = table.currentSeat = table.phase = 4;
        table.prevSeat = 0;
        table.callState = 0;
        table.callSuit = left;
        table.turnCount = 0;
        table.rankingOpen = false;
        table.state = mode;
        GameTable.gameStarted = true;
        table.pendingRoundEnd = true;
        // top gives the calling time for the countdown.
        table.setCountdown(top);
    }

    @Override
    public void sendMap(int[] values, int[][] grid, int[] extra, int width, int height, boolean first, boolean second, boolean third) {
        // Sheng Ji play: the cards, their shape (rows of kind and count the followers must match),
        // whether it leads or ends the trick, the seat and the next one (the trick's winner when it
        // ends). A finished trick stays on show and becomes the last trick.
        RoundState table = (RoundState)this.game.getTable();
        byte rel = MatchSlots.directionFor(width);
        if (rel > 3)
            return;
        if (first) {
            for (int i = 0; i < 4; i++)
                RoundState.seatHands[i] = null;
            table.currentSeat = rel;
        }
        RoundState.seatHands[rel] = table.applyValues(table.cardValues, shengJiCards(values));
        // A play the server made for this player (its turn timed out, or auto play) leaves the
        // hand here; the player's own play left it when it was made (phase 0 since).
        if (rel == 1 && table.phase == 1 && !GameTable.isSpectating)
            RoundState.hand = table.removeCards(RoundState.seatHands[1], RoundState.hand);
        // Rows beyond the shape sent become zero rows of four.
        for (int k = 0; k < 10; k++)
            table.stateTable[rel][k] = (k < grid.length) ? grid[k] : new int[4];
        table.leadSeat = rel;
        // When the trick ends, every seat's cards are kept as the last trick, and the next seat is
        // the winner.
        if (second) {
            for (int i = 0; i < 4; i++)
                table.seatPlays[i] = RoundState.seatHands[i];
            table.currentSeat = MatchSlots.directionFor(height);
        }
    }

    @Override
    public void sendFourBlobs(boolean enabled, byte[] first, byte[] second, byte[] third, byte[] fourth) {
        // Mahjong claims open to the local player: the flag, then chow, pung, kong and win, the three
        // chow positions, and the kong kind (18 from a discard, 19 concealed, 20 added).
        CardTableScreen table = (CardTableScreen)this.game.getTable();
        table.inSelection = enabled;
        // first holds the four claim flags, second the three chow positions, and third[0] the kong
        // kind; fourth is not read. The claim window gets 10 seconds.
        for (int i = 0; i < 4; i++)
            table.actionEnabled[i] = first[i] != 0;
        for (int i = 0; i < 3; i++)
            CardTableScreen.enabledSlots[i] = second[i] != 0;
        table.lastAction = third[0];
        table.setCountdown(10);
    }

    @Override
    public void sendQuad(byte first, byte second, byte third, byte fourth) {
        // Xiangqi game start: the seat that plays red and moves first. Seat 0 holds the pieces that
        // start at the bottom.
        ChessScreen table = (ChessScreen)this.game.getTable();
        table.board.reset();
        // playerSide is the parity of the local seat, and mySide is 0 when the local seat plays
        // red.
        table.board.playerSide = GameScreen3.config.seat & 1;
        table.board.mySide = (first == GameScreen3.config.seat) ? 0 : 1;
        table.resetCursor();
        table.phase = 5;
    }

    @Override
    public void sendHeartbeat() {  }

    @Override
    public void sendBigPacket(int id, byte seat, byte[] cards, short count, byte[] kinds, int[] scores, byte mode, Vector[] hands, Vector[] played, byte[] counts, byte[][][] groups, byte[] flags, byte round, byte[] seats, byte[] states) {  }

    @Override
    public void sendIntArray(int[] values) {
        // Sheng Ji scores: each seat's result for the round; the ranking shows until Continue.
        RoundState table = (RoundState)this.game.getTable();
        // resultRow fills each seat's row by direction; the ranking flag is then set and the round
        // ends.
        for (int i = 0; i < 4; i++)
            resultRow(table.scoreRows, table.playerTable, i, values[i]);
        table.state = 0;
        table.rankingOpen = true;
        roundOver(table);
    }

    @Override
    public void sendInts(int[] values, int first, int second) {  }

    @Override
    public void sendIntsFlag(int id, int[] values, boolean enabled, byte[] data) {
        // Gong Zhu deal: each seat's card count, the local hand (codes as CardHand.encodeCard writes
        // them, 0 ends), the seat that leads and whether cards may be shown first.
        CardTableScreen2 table = (CardTableScreen2)this.game.getTable();
        table.hand.clear();
        for (int i = 0; i < 4; i++) {
            table.playedSets[i].clear();
            table.selections[i].clear();
        }
        for (int i = 0; i < data.length && data[i] != 0; i++)
            table.hand.addCard(gongZhuCard(data[i]));
        table.hand.sortCards();
        // The cards that may be shown (the pig, the sheep, the doubler and the ace of hearts) take
        // the first row of the show panel, at their place in the sorted hand.
        int[] showable = {12, 50, 36, 14};
        // Codes 12, 50, 36 and 14 are compared with each hand card's encoded value. For a found
        // card the flag is set and its hand index is kept in sellSlots.
        for (int c = 0; c < 4; c++) {
            table.sellFlags[0][c] = false;
            for (int i = 0; i < table.hand.getSize(); i++)
                if (CardHand.encodeCard(table.hand.getCard(i)) == showable[c]) {
                    table.sellFlags[0][c] = true;
                    table.sellSlots[0][c] = i;
                }
        }
        // sideCount is the local seat's entry in values. Phase 1 opens the show step when enabled,
        // phase 2 goes straight to play, and only players auto-play it.
        table.sideCount = values[GameScreen3.config.seat & 3];
        table.phase = enabled ? 1 : 2;
        table.autoPlaying = enabled && !GameTable.isSpectating;
        table.round = MatchSlots.directionFor(id);
        table.seatIndex = table.round;
        table.awaitingTurn = table.round == 1;
        table.setCountdown(30);
    }

    @Override
    public void sendCounts(int first, int second, int third, boolean enabled) {
        // Sheng Ji trump call: the seat, how many cards and the card (suit << 4 | rank); it is shown
        // at that seat and sets what may overcall it.
        RoundState table = (RoundState)this.game.getTable();
        byte rel = MatchSlots.directionFor(first);
        if (rel > 3)
            return;
        table.flagSeat = rel;
        // prevSeat takes the suit and callSuit the rank. Example: card 35 is suit 2, rank 3, and
        // with two cards, shown holds 35 twice.
        table.prevSeat = third >> 4;
        table.callSuit = third & 15;
        table.callState = second;
        int[] shown = new int[second];
        for (int i = 0; i < second; i++)
            shown[i] = third;
        RoundState.seatHands[rel] = table.applyValues(table.cardValues, shengJiCards(shown));
    }

    @Override
    public void sendIndexed(int index, byte kind, int[] values) {
        // Sheng Ji bottom cards: calling is over; the declarer, the trump suit (0 none) and, for
        // the declarer only, the 8 bottom cards taken into the hand to bury 8.
        RoundState table = (RoundState)this.game.getTable();
        table.ownSeat = MatchSlots.directionFor(index);
        table.currentSeat = table.ownSeat; // the declarer leads the first trick
        table.prevSeat = kind;
        // Values are recomputed with the trump suit (kind), so the hand, with the 8 bottom cards
        // appended, is ranked for play.
        shengJiValues(table, kind);
        for (int i = 0; i < 4; i++)
            RoundState.seatHands[i] = null;
        RoundState.hand = table.applyValues(table.cardValues, table.appendCards(RoundState.hand, shengJiCards(values)));
        table.pendingRoundEnd = false;
        table.state = 2;
        table.setCountdown(30);
    }

    @Override
    public void sendRange(int[] values, int first, int second, int third, int fourth, int fifth) {
        // Sheng Ji round end: the bottom cards, the defenders' points and the new levels of seats
        // 0/2 and 1/3 (the next declarer and the bottom's points are not shown).
        RoundState table = (RoundState)this.game.getTable();
        // The bottom is kept for the result view, the defenders' points go to turnCount, and the
        // level fields take the new levels.
        table.bottomCards = table.applyValues(table.cardValues, shengJiCards(values));
        table.turnCount = first;
        RoundState.levelRank = second;
        RoundState.trumpRank = third;
    }

    @Override
    public void sendIntPair(int[] first, int[] second) {
        // Big Two result: each seat and the points it won or lost.
        CardGameScreen table = (CardGameScreen)this.game.getTable();
        // All four rows are blanked first, so a seat with no result line shows nothing. first[i]
        // is the seat and second[i] its points.
        for (int i = 0; i < 4; i++)
            table.infoRows[i] = new String[] {"", "", "", ""};
        for (int i = 0; i < 4; i++)
            resultRow(table.infoRows, table.playerTable, first[i], second[i]);
        table.pendingAction = -1;
        table.recordView = true;
        roundOver(table);
    }

    @Override
    public void sendIntsOnly(int[] values) {
        // Gong Zhu result: each seat's points for the round.
        CardTableScreen2 table = (CardTableScreen2)this.game.getTable();
        for (int i = 0; i < 4; i++)
            table.infoRows[i] = new String[] {"", "", "", ""};
        for (int i = 0; i < 4; i++)
            resultRow(table.infoRows, table.playerTable, i, values[i]);
        // round 5 is outside the four directions, so no seat has the turn while the result shows.
        table.awaitingTurn = false;
        table.round = 5;
        table.helpOpen = true;
        roundOver(table);
    }

    @Override
    public void sendFlagBytes(boolean[] flags, byte first, byte second, byte third) {
        // Gomoku request or answer: accepted, whether it is the opponent's request, the code (6
        // undo, 9 draw) and the seat that asks (a request) or answers. A request is put to this
        // player (flag 1 undo, 2 draw: GomokuScreen.onMessageButton sends the answer); an accepted
        // undo takes the board back to the asker's turn.
        GameBoard board = ((GomokuScreen)this.game.getTable()).game;
        if (flags[1]) {
            GameTable.returnToMenu();
            SidePanel ask = new SidePanel((byte)2, "提示", (first == 6) ? "对方请求悔棋,是否同意?" : "对方请求和棋,是否同意?", "同意", "拒绝", 10000, -7);
            ask.flag = (byte)((first == 6) ? 1 : 2);
            AppUtils2.enqueueScreen(ask);
            return;
        }
        board.awaitingReply = false;
        GameScreen2.loading = false;
        // In an answer, second is the answering seat, so the asker is the other one; an answer
        // from seat 1 means seat 0 asked.
        byte asker = (byte)(1 - second);
        // The asker plays white (undo to an odd stone count) when its colour is not seat 0's black.
        if (flags[0] && first == 6 && board.performAction((asker == 0) != (board.myColor == 0), (byte)7, (byte)0, (byte)0, (byte)0, (byte)0) != 0)
            board.turn = asker;
    }

    @Override
    public void sendByteRange(byte[] data, int offset, int length) {
        // Gong Zhu cards of a seat: a play (kind 0) or the cards it shows (kind 1), codes as
        // CardHand.encodeCard writes them, 0 ends. The local player's own are on the table already.
        CardTableScreen2 table = (CardTableScreen2)this.game.getTable();
        byte rel = MatchSlots.directionFor(offset);
        if (rel > 3 || (rel == 1 && !GameTable.isSpectating))
            return;
        // leads stays true only if all four played sets were empty before this play; then this
        // seat leads the trick. length 1 means shown cards, which go to the seat's selections and
        // never set the leader.
        boolean leads = true;
        for (int i = 0; i < 4; i++)
            leads &= table.playedSets[i].getSize() == 0;
        CardHand set = (length == 1) ? table.selections[rel] : table.playedSets[rel];
        set.clear();
        for (int i = 0; i < data.length && data[i] != 0; i++)
            set.addCard(gongZhuCard(data[i]));
        set.sortCards();
        if (length != 1 && leads)
            table.seatIndex = rel;
    }

    @Override
    public void sendShortsAlt(short first, short second, short third, short fourth, short fifth, short sixth) {
        // Xiangqi time settings: game, step and byoyomi time, each in minutes and seconds.
        ChessScreen table = (ChessScreen)this.game.getTable();
        table.gameMinutes = first;
        table.gameSeconds = second;
        table.stepMinutes = third;
        table.stepSeconds = fourth;
        table.byoyomiMinutes = fifth;
        table.byoyomiSeconds = sixth;
    }

    @Override
    public void sendBytesWithInt(byte seat, byte phase, byte round, byte turn, byte kind, int amount, byte extra, byte flags) {
        // Gomoku: the opponent's action as GomokuSender writes it: the action (0 a move, 1 two
        // stones, 2 a removal, 3 the swap), the points and the opponent's clock. The board applies
        // it without sending it back; turn is the seat to move.
        GameBoard board = ((GomokuScreen)this.game.getTable()).game;
        if (seat > 3)
            return;
        // networked is turned off around performAction, so the opponent's action is applied
        // without being sent back, and is then restored.
        boolean networked = board.networked;
        board.networked = false;
        int result = board.performAction(board.hasOddMoveCount(), seat, phase, round, turn, kind);
        board.networked = networked;
        // After a move the clock value goes to the side that moved, then the turn flips: at turn
        // 0, blackTime takes amount and turn becomes 1.
        if (board.isMoveResult(result)) {
            if (board.turn == 0)
                board.blackTime = amount;
            else
                board.whiteTime = amount;
            board.turn = (byte)(1 - board.turn);
        }
    }

    @Override
    public void sendOption(boolean enabled, byte option, int value) {  }

    @Override
    public void sendBuffer(byte[] data, int offset, int length) {  }

    @Override
    public void sendLongBlock(byte seat, byte phase, byte[] cards, byte round, byte turn, byte kind, byte mode, byte level, byte multiplier, int score, int bonus, int total, int rank, int winCount, int loseCount, int drawCount, byte[] seats, byte[] counts, byte[] kinds, byte[] levels, byte[] states, byte[] flags) {
        // Gomoku game start: black's seat, the seat to move, two spare bytes, the rule flags
        // (forbidden points, centre first, two stones at move five, swap at move three), the
        // games in the series, seat 0's and seat 1's clock, the series count and six 128-byte
        // blocks. GameBoard counts turn and activePlayer (this player) in seats and keeps seat 0's
        // colour in myColor (0 black), as placeStone and tickClock read them.
        GameBoard board = ((GomokuScreen)this.game.getTable()).game;
        board.reset();
        board.myColor = seat;
        board.turn = phase;
        GameBoard.activePlayer = (byte)GameScreen3.config.seat;
        board.spareBytes = cards;
        board.forbiddenRuleFlag = round;
        board.centerRuleFlag = turn;
        board.powerRuleFlag = kind;
        board.swapRuleFlag = mode;
        board.spareRule = level;
        board.blackTime = score;
        board.whiteTime = bonus;
        board.spareValue = total;
        board.scratch1 = seats;
        board.scratch2 = counts;
        board.scratch3 = kinds;
        board.scratch4 = levels;
        board.scratch5 = states;
        board.scratch6 = flags;
        // Only players send their own moves; a spectator's board stays offline.
        board.networked = !GameTable.isSpectating;
    }

    @Override
    public void sendQuadByte(byte first, byte second, byte third, byte fourth) {
        // Mahjong meld: the seat, the kind (16 chow, 17 pung, 18 kong, 19 concealed kong, 20 added
        // kong), the tile (a chow's lowest) and the seat whose discard was claimed. The local
        // player's concealed and added kongs are on the table already.
        CardTableScreen table = (CardTableScreen)this.game.getTable();
        byte rel = MatchSlots.directionFor(first);
        byte from = MatchSlots.directionFor(fourth);
        boolean own = rel == 1 && !GameTable.isSpectating;
        if (rel > 3 || (own && second >= 19))
            return;
        int claimed = 0;
        // A claim from another seat takes the last tile off that seat's discards, and the tile is
        // kept so a chow can skip it.
        if (from != rel && from < 4 && table.playedCards[from].size() > 0) {
            claimed = ((Integer)table.playedCards[from].lastElement()).intValue();
            table.playedCards[from].removeElementAt(table.playedCards[from].size() - 1);
        }
        if (second == 20)
            table.upgradeCard(rel, third);
        else
            table.addMeldCard(rel, third, second);
        // For the local player a pung removes two tiles and a chow or kong three. A chow from 4
        // claiming 5 removes 4 and 6, and a kong from a discard (18) removes three copies.
        for (int i = 0; own && i < (second == 17 ? 2 : 3); i++) {
            byte tile = (byte)(second == 16 ? third + i : third);
            if (second != 16 || tile != claimed)
                CardTableScreen.removeValue(tile, table.handCards);
        }
        table.resetTurnState();
        table.handCards = CardTableScreen.sortAscending(table.handCards);
        table.selectedIndex = 0;
        GameTable.defaultLevel = rel;
        table.setCountdown(30);
    }

    @Override
    public void sendLongs(long[] values, int first, int second, int third, int fourth) {
        // Xiangqi clocks: red's and black's time used, in seconds, then four more values.
        ChessScreen table = (ChessScreen)this.game.getTable();
        // Only values[0] and values[1] are read; the ints after them are ignored.
        table.redTime = (int)values[0];
        table.blackTime = (int)values[1];
    }

    @Override
    public void sendNamed(byte type, byte seat, String name, byte[] data) {  }


    // The round is over: hands are raised again and the table waits 30 seconds.
    private static void roundOver(GameTable table) {
        // Used by the Xiangqi, Gomoku, Mahjong, Sheng Ji, Big Two and Gong Zhu end handlers. The
        // static gameStarted flag is shared by all tables.
        GameTable.gameStarted = false;
        table.setAllStatus((byte)2);
        table.setCountdown(30);
        table.onShow();
    }

    // One row of a card table's results view: the seat's direction label, nickname and points.
    private void resultRow(String[][] rows, MatchSlots slots, int seat, int points) {
        byte rel = MatchSlots.directionFor(seat);
        // A seat whose direction is above 3 has no row and is skipped. The nickname is empty when
        // no entry has that seat.
        if (rel > 3)
            return;
        PlayerEntry entry = MatchSlots.findByKey((short)seat, slots.items);
        rows[rel][0] = GameTable.names[rel];
        rows[rel][1] = (entry != null) ? entry.nickname : "";
        rows[rel][2] = String.valueOf(points);
    }

    // Sheng Ji cards from their codes (suit << 4 | rank, the jokers 14 and 15): suit in valueC,
    // rank in valueD.
    private static ByteFlags[] shengJiCards(int[] codes) {
        // Example: 44 gives suit 2, rank 12, and the big joker 15 gives suit 0, rank 15.
        ByteFlags[] cards = new ByteFlags[codes.length];
        for (int i = 0; i < codes.length; i++) {
            cards[i] = new ByteFlags();
            cards[i].valueC = (byte)(codes[i] >> 4);
            cards[i].valueD = (byte)(codes[i] & 15);
        }
        return cards;
    }

    // Sheng Ji card values by suit and rank: the order within the class and the class (0 the trumps:
    // the jokers, the level cards and the trump suit; otherwise the suit). Ranks run 2 to ace
    // without the level, so pairs of adjacent values make a tractor; then the other level cards,
    // the trump level card, the small and the big joker.
    private static void shengJiValues(RoundState table, int trump) {
        for (int suit = 1; suit <= 4; suit++)
            for (int rank = 1; rank <= 13; rank++) {
                // Example with level 5: an off-suit 7 gets 5 and a 4 gets 3, so 4 and 6 sit next
                // to each other across the missing 5. An ace gets 12, and a level 5 gets 13, or 14
                // in the trump suit. Cards of the trump suit take class 0.
                int order = (rank == 1) ? 14 : rank;
                int[] value = table.cardValues[suit][rank];
                if (order == RoundState.levelRank) {
                    value[0] = (suit == trump) ? 14 : 13;
                    value[1] = 0;
                } else {
                    value[0] = order - ((order > RoundState.levelRank) ? 2 : 1);
                    value[1] = (suit == trump) ? 0 : suit;
                }
            }
        // The small and big jokers, suit 0 ranks 14 and 15, get values 15 and 16 in class 0.
        table.cardValues[0][14] = new int[] {15, 0};
        table.cardValues[0][15] = new int[] {16, 0};
    }

    // A Gong Zhu card from its code: 1..52 by suit and rank, 53 and 54 the jokers.
    private static Point2 gongZhuCard(byte code) {
        Point2 card = new Point2();
        // Example: 27 gives x 3 and y 1. Codes 53 and 54 give y 14 and 15 and leave x unset.
        if (code > 52) {
            card.y = code - 39;
        } else {
            card.x = (code - 1) / 13 + 1;
            card.y = (code - 1) % 13 + 1;
        }
        return card;
    }
}
