/**
 * Builds the outgoing command strings of a key=value&key=value text protocol and turns the
 * server's replies into calls on a CallbackListener. The two halves share state: buildLoginCommand
 * records uin, a successful reply in handleLogin records sid and xp, and every other builder
 * embeds uin, sid, xp and the current seq, so those builders belong after a successful login.
 * Replies enter through dispatch, which reads CMD and SEQ and hands the raw query string to a
 * handler chosen by command name. Most handlers recheck CMD and RES, pull fields with
 * AppUtils.getQueryParam and split list fields into arrays. They then either report a result code
 * or skip the callback when the reply does not fit.
 */
public class ProtocolClient {
    /**
     * Each of these stays null until it is set, and string concatenation writes a null field as
     * the text null, so a command built before login carries UIN=null or SID=null.
     */
    private String uin, sid, xp;
    /**
     * Sent as SEQ by every builder; only setSeq changes it, and building or dispatching never
     * does.
     */
    private int seq = 0;
    
    private CallbackListener listener;

    public ProtocolClient(CallbackListener listener) {
        this.listener = listener;
    }

    
    /**
     * The caller owns sequencing: set the value here before building a command that should carry a
     * new SEQ.
     */
    public void setSeq(int newSeq) {
        this.seq = newSeq;
    }
    /**
     * ps must hold at least 16 bytes, or the loop throws ArrayIndexOutOfBoundsException; bytes
     * past the 16th are not sent. Storing uin here is what lets every later builder send UIN.
     */
    public String buildLoginCommand(String uin, byte[] ps, String lc, String lg, String cke) {
        // out first collects the hex of ps, then is rebuilt as the whole query with that hex as
        // the PS value.
        String out = "";
        this.uin = uin;
        // 将16字节密码转换成HEX
        for (int i = 0; i < 16; i++) {
            out += AppUtils.byteToHex(ps[i]);
        }

        // 提交登陆网络参数
        out = "VER=" + "1.4" + "&"
                + "CON=" + NetworkState.getState() + "&"
                + "CMD=" + "Login" + "&"
                + "SEQ=" + seq + "&"
                + "UIN=" + uin + "&"
                + "PS=" + out + "&"
                + "M5=" + "1";

        // Callers must pass lg, lc and cke already fit for a query string, because this class
        // appends every value as given; they follow M5 in the order LG, LC, CKE.
        out += "&LG=" + lg;
        out += "&LC=" + lc;

        out += "&CKE=" + cke;

       
        return out;
    }

    /**
     * This is also what buildHelloCommand returns when the network state is 0.
     */
    public String buildGetMsgExCommand() {
        String out = "";

        out = "VER=" + "1.4" + "&"
                + "CON=" + NetworkState.getState() + "&"
                + "CMD=" + "GetMsgEx" + "&"
                + "SEQ=" + seq + "&"
                + "UIN=" + uin + "&"
                + "SID=" + sid + "&"
                + "XP=" + xp;
        return out;
    }

    /**
     * The network state picks the command: state 0 yields a GetMsgEx command, and any other state
     * yields a Hello whose CON is fixed at 1, so with state 2 the string still says CON=1.
     */
    public String buildHelloCommand() {
        String out = "";
        if (NetworkState.getState() == 0) {
            return buildGetMsgExCommand();
        } else {
            out = "VER=" + "1.4" + "&"
                    + "CON=" + "1" + "&"
                    + "CMD=" + "Hello" + "&"
                    + "SEQ=" + seq + "&"
                    + "UIN=" + uin + "&"
                    + "SID=" + sid + "&"
                    + "XP=" + xp;
        }
        return out;
    }

    /**
     * sn goes out as UN and msg as MG exactly as given, so msg must already be safe in a query
     * string; handleCltMsg parses the reply.
     */
    public String buildCltMsgCommand(String sn, String msg) {
        String out = "";
        out = "VER=" + "1.4" + "&"
                + "CON=" + NetworkState.getState() + "&"
                + "CMD=" + "CLTMSG" + "&"
                + "SEQ=" + seq + "&"
                + "UIN=" + uin + "&"
                + "SID=" + sid + "&"
                + "XP=" + xp + "&"
                + "UN=" + sn + "&"
                + "MG=" + msg;

        return out;
    }

    /**
     * sn goes out as UN after CM, which is fixed at 2; the reply's lists are split by
     * handleQueryStat2.
     */
    public String buildQueryStat2Command(String sn) {
        String out = "";
        out = "VER=" + "1.4" + "&"
                + "CON=" + NetworkState.getState() + "&"
                + "CMD=" + "Query_Stat2" + "&"
                + "SEQ=" + seq + "&"
                + "UIN=" + uin + "&"
                + "SID=" + sid + "&"
                + "XP=" + xp + "&"
                + "CM=" + "2" + "&"
                + "UN=" + sn;
        return out;
    }

    /**
     * un goes out as UN with TO fixed at 0; handleSimpleInfo2 parses the reply.
     */
    public String buildSimpleInfo2Command(String un) {
        String out = "";
        out = "VER=" + "1.4" + "&"
                + "CON=" + NetworkState.getState() + "&"
                + "CMD=" + "SimpleInfo2" + "&"
                + "SEQ=" + seq + "&"
                + "UIN=" + uin + "&"
                + "SID=" + sid + "&"
                + "XP=" + xp + "&"
                + "UN=" + un + "&"
                + "TO=" + "0";
        return out;

    }

    /**
     * Requests the details of un with LV fixed at 2; handleGetInfo decodes the reply.
     */
    public String buildGetInfoCommand(String un) {
        String out = "";
        out = "VER=" + "1.4" + "&"
                + "CON=" + NetworkState.getState() + "&"
                + "CMD=" + "GetInfo" + "&"
                + "SEQ=" + seq + "&"
                + "UIN=" + uin + "&"
                + "SID=" + sid + "&"
                + "XP=" + xp + "&"
                + "LV=" + "2" + "&"
                + "UN=" + un;

        return out;
    }

    /**
     * In handleAddToList the reply's CD becomes the reported result.
     */
    public String buildAddToListCommand(String un) {
        String out = "";
        out = "VER=" + "1.4" + "&"
                + "CON=" + NetworkState.getState() + "&"
                + "CMD=" + "AddToList" + "&"
                + "SEQ=" + seq + "&"
                + "UIN=" + uin + "&"
                + "SID=" + sid + "&"
                + "XP=" + xp + "&"
                + "UN=" + un;
        return out;
    }

    /**
     * cd and rs follow UN as CD and RS; handleAckAddToList only reports whether the reply's RES is
     * 0.
     */
    public String buildAckAddToListCommand(String un, String cd, String rs) {
        String out = "";
        out = "VER=" + "1.4" + "&"
                + "CON=" + NetworkState.getState() + "&"
                + "CMD=" + "Ack_AddToList" + "&"
                + "SEQ=" + seq + "&"
                + "UIN=" + uin + "&"
                + "SID=" + sid + "&"
                + "XP=" + xp + "&"
                + "UN=" + un + "&"
                + "CD=" + cd + "&"
                + "RS=" + rs;

        return out;

    }

    /**
     * un goes out as UN; handleDelFromList reports 0 or -1 for the reply.
     */
    public String buildDelFromListCommand(String un) {
        String out = "";
        out = "VER=" + "1.4" + "&"
                + "CON=" + NetworkState.getState() + "&"
                + "CMD=" + "DelFromList" + "&"
                + "SEQ=" + seq + "&"
                + "UIN=" + uin + "&"
                + "SID=" + sid + "&"
                + "XP=" + xp + "&"
                + "UN=" + un;

        return out;
    }

    /**
     * Sends the search criteria AG, SX and PV; handleFinger splits the parallel lists in the
     * reply.
     */
    public String buildFingerCommand(String ag, String sx, String pv) {
        String out = "";
        out = "VER=" + "1.4" + "&"
                + "CON=" + NetworkState.getState() + "&"
                + "CMD=" + "Finger" + "&"
                + "SEQ=" + seq + "&"
                + "UIN=" + uin + "&"
                + "SID=" + sid + "&"
                + "XP=" + xp + "&"
                + "AG=" + ag + "&"
                + "SX=" + sx + "&"
                + "PV=" + pv;
        return out;
    }

    /**
     * st is sent as ST exactly as given.
     */
    public String buildChangeStatCommand(String st) {
        String out = "";
        out = "VER=" + "1.4" + "&"
                + "CON=" + NetworkState.getState() + "&"
                + "CMD=" + "Change_Stat" + "&"
                + "SEQ=" + seq + "&"
                + "UIN=" + uin + "&"
                + "SID=" + sid + "&"
                + "XP=" + xp + "&"
                + "ST=" + st;

        return out;

    }

    /**
     * Carries the session's sid and xp, so it only makes sense after login; handleLogout reports
     * the reply.
     */
    public String buildLogoutCommand() {
        String out = "";
        out = "VER=" + "1.4" + "&"
                + "CON=" + NetworkState.getState() + "&"
                + "CMD=" + "Logout" + "&"
                + "SEQ=" + seq + "&"
                + "UIN=" + uin + "&"
                + "SID=" + sid + "&"
                + "XP=" + xp;
        return out;

    }

    /**
     * A non-numeric SEQ makes parseInt throw before any handler runs. The local seq is the reply's
     * SEQ, which is passed to the handler; it is not the field used for outgoing commands.
     */
    public void dispatch(String command) {
         String cmd = AppUtils.getQueryParam("CMD", command).toUpperCase();
         int seq = Integer.parseInt(AppUtils.getQueryParam("SEQ", command).toUpperCase());
         if (cmd.equals("LOGIN")) {
             handleLogin(command, seq);
         } else if (cmd.equals("HELLO")) {
             handleHello(command, seq);
         }  else if (cmd.equals("CLTMSG")) {
             handleCltMsg(command, seq);
         } else if (cmd.equals("ADDTOLIST")) {
             handleAddToList(command, seq);
         } else if (cmd.equals("ACK_ADDTOLIST")) {
             handleAckAddToList(command, seq);
         } else if (cmd.equals("LOGOUT")) {
             handleLogout(command, seq);
         } else if (cmd.equals("QUERY_STAT2")) {
             handleQueryStat2(command, seq);
         } else if (cmd.equals("SIMPLEINFO2")) {
             handleSimpleInfo2(command, seq);
         } else if (cmd.equals("GETINFO")) {
             handleGetInfo(command, seq);
         } else if (cmd.equals("FINGER")) {
             handleFinger(command, seq);
         } else if (cmd.equals("CLTMSG")) {//CLTMSG已在前面处理，此分支不会执行
             handleSimpleInfo2(command, seq);

         } else if (cmd.equals("SERVER_MSG")) {
             handleServerMsg(command, seq);
         } else if (cmd.equals("UPDATE_STAT")) {
             handleUpdateStat(command, seq);
         } else if (cmd.equals("SVRSMS")) {
             handleSvrSms(command, seq);
         } else if (cmd.equals("CHANGE_STAT")) {
             handleChangeStat(command, seq);
         } else if (cmd.equals("DELFROMLIST")) {
             handleDelFromList(command, seq);
         } else if (cmd.endsWith("VERIFYCODE")) {
             handleVerifyCode(command, seq);
         } else {
             // Any unmatched command falls through to handleGetMsgEx, which returns without a
             // callback unless CMD is GETMSGEX.
             handleGetMsgEx(command, seq);
         }
        
    }

    /**
     * Hands the raw reply to onRawResponse before any parsing, then reports the outcome through
     * onLogin.
     */
    public void handleLogin(String queryString, int seq) { 
        listener.onRawResponse(queryString);

        int loginResult;
        String CMD = AppUtils.getQueryParam("CMD", queryString).toUpperCase();
        String RES = AppUtils.getQueryParam("RES", queryString);
        String RS = AppUtils.getQueryParam("RS", queryString);
        String RA = AppUtils.getQueryParam("RA", queryString);
        String SSG = AppUtils.getQueryParam("SSG", queryString);

        String SI = "";
        String SP = "";

        // If RES is not 0 or CMD is not LOGIN, the result is -1 and sid and xp keep their old
        // values.
        if (CMD.equals("LOGIN") && RES.equals("0")) {
            // sid and xp are stored before RS is examined, so a reply of RES=0&RS=7 stores them
            // but still reports -1.
            sid = AppUtils.getQueryParam("SID", queryString);
            // xp is the first 16 characters of the digest of COMP with '1' appended: the hex of its
            // MD5, the digest the password hash also uses (M5=1).
            String tempXP = AppUtils.getQueryParam("COMP", queryString)+'1';
            xp = AppUtils.bytesToHex(DataCodec.encode(AppUtils.toUtf8Bytes(tempXP))).substring(0, 16);

            // RS values 0, 2, 3, 4 and 14 pass through as the result, and any other value becomes
            // -1.
            if (RS.equals("0")) {
                loginResult = 0;
            } else if (RS.equals("2")) {
                loginResult = 2;
                // SI and SP are read and URL-decoded only when RS is 2; for every other outcome
                // the listener gets empty strings.
                SI = AppUtils.getQueryParam("SI", queryString);
                SI = AppUtils.urlDecode(SI);

                SP = AppUtils.getQueryParam("SP", queryString);
                SP = AppUtils.urlDecode(SP);

            } else if (RS.equals("3")) {
                loginResult = 3;
            } else if (RS.equals("4")) {
                loginResult = 4;
            } else if (RS.equals("14")) {
                loginResult = 14;

            } else {
                loginResult = -1;
            }
        } else {
            loginResult = -1;
        }
        // RA is decoded only when it is present and non-empty; a null or empty RA is passed on
        // unchanged.
        if (RA != null && RA.length() > 0) {
            RA = AppUtils.urlDecode(RA);
        }

        listener.onLogin(loginResult, RA, SI, SP, SSG, seq);

    }

    /**
     * Calls onServerMsg only for a successful reply, and only MG is URL-decoded; any other reply
     * is not reported.
     */
    public void handleServerMsg(String queryString, int seq) {
        String CMD = AppUtils.getQueryParam("CMD", queryString).toUpperCase();
        String RES = AppUtils.getQueryParam("RES", queryString);
        String MT = null, UN = null, MG = null;

        if (CMD.equals("SERVER_MSG") && RES.equals("0")) {
            MT = AppUtils.getQueryParam("MT", queryString);
            UN = AppUtils.getQueryParam("UN", queryString);
            MG = AppUtils.getQueryParam("MG", queryString);
            MG = AppUtils.urlDecode(MG);
            listener.onServerMsg(MT, UN, MG, seq);
        }

    }

    /**
     * Only ST equal to 10 reaches the listener, with UN parsed as a long, so a non-numeric UN
     * throws NumberFormatException out of the handler.
     */
    public void handleUpdateStat(String queryString, int seq) {
        String CMD = AppUtils.getQueryParam("CMD", queryString).toUpperCase();
        String RES = AppUtils.getQueryParam("RES", queryString);
        String UN;
        String ST;
        if (CMD.equals("UPDATE_STAT") && RES.equals("0")) {
            UN = AppUtils.getQueryParam("UN", queryString);
            ST = AppUtils.getQueryParam("ST", queryString);
            if (ST.equals("10")) {
                listener.onUpdateStat(Long.parseLong(UN), seq);
            }
        }
    }

    /**
     * Reads no CMD or RES, and passes MT, UN, NK and MG as received, without URL decoding.
     */
    public void handleSvrSms(String queryString, int seq) {
        String MT = AppUtils.getQueryParam("MT", queryString);
        String UN = AppUtils.getQueryParam("UN", queryString);

        String NK = AppUtils.getQueryParam("NK", queryString);
        String MG = AppUtils.getQueryParam("MG", queryString);

        listener.onSvrSms(MT, UN, NK, MG, seq);

    }

    /**
     * The reply carries MN messages as three parallel lists, MT, UN and MG, and each must split
     * into exactly MN items or no callback is made. Any exception, such as a non-numeric MN or a
     * negative MN reaching the array allocation, is caught and ends the handler without a report.
     */
    public void handleGetMsgEx(String queryString, int seq) {
        try {
            String CMD;
            String RES;
            String MT;
            String UN;
            String MG;

        CMD = AppUtils.getQueryParam("CMD", queryString).toUpperCase();
        RES = AppUtils.getQueryParam("RES", queryString);
        if (!CMD.equals("GETMSGEX") || !RES.equals("0")) {
                return;
            }

            // MN=0 means there is nothing to deliver, so no callback is made.
            int msgItems = Integer.parseInt(AppUtils.getQueryParam("MN", queryString));
            if (msgItems == 0) {
                return;
            }

        MT = AppUtils.getQueryParam("MT", queryString);
        UN = AppUtils.getQueryParam("UN", queryString);
        MG = AppUtils.getQueryParam("MG", queryString);
        // The size guard runs before allocation, so an MN larger than the text could hold never
        // sizes the arrays.
        if (exceedsCsv(msgItems, MT) || exceedsCsv(msgItems, UN) || exceedsCsv(msgItems, MG)) {
            return;
        }
        
        String[] _MT = new String[msgItems];
        String[] _UN = new String[msgItems];
        String[] _MG = new String[msgItems];
            
            try {
            // splitCsv fills the array and returns how many items it found; a count that differs
            // from MN, for example MN=3 with MT yielding 2, drops the whole reply.
            if (msgItems != AppUtils.splitCsv(_MT, MT)) {
                return;
            }

            if (msgItems != AppUtils.splitCsv(_UN, UN)) {
                return;
            }
            
            if (msgItems != AppUtils.splitCsv(_MG, MG)) {
                    return;
                }
            
            } catch (Exception e) {
               return;
            }
            // The listener gets the arrays in the order UN, MT, MG, not the order in which the
            // fields were read.
            listener.onGetMsgEx(_UN, _MT, _MG, seq);
        } catch (Exception e) {
        }
    }

    /**
     * Reports 0 only for CMD HELLO with RES 0, otherwise -1, and calls onHello in both cases.
     */
    public void handleHello(String queryString, int seq) {
        String CMD = AppUtils.getQueryParam("CMD", queryString).toUpperCase();
        String RES = AppUtils.getQueryParam("RES", queryString);
        int result = -1;
        if (CMD.equals("HELLO") && RES.equals("0")) {
            result = 0;
        }
        listener.onHello(result, seq);

    }

    /**
     * Same 0 or -1 pattern as handleHello, reported through onCltMsg.
     */
    public void handleCltMsg(String queryString, int seq) {
        String CMD = AppUtils.getQueryParam("CMD", queryString).toUpperCase();
        String RES = AppUtils.getQueryParam("RES", queryString);
        int result = -1;

        if (CMD.equals("CLTMSG") && RES.equals("0")) {
            result = 0;
        }
        listener.onCltMsg(result, seq);

    }

    /**
     * SN gives the number of entries in the parallel lists UN, FC and NK. With SN at 0 or below
     * the arrays stay null and onSimpleInfo2 still fires. A list that does not split into SN items
     * drops the reply, and a non-numeric SN is caught without a callback.
     */
    public void handleSimpleInfo2(String queryString, int seq) {
        String CMD = AppUtils.getQueryParam("CMD", queryString).toUpperCase();
        String RES = AppUtils.getQueryParam("RES", queryString);
      
        if (CMD.equals("SIMPLEINFO2") && RES.equals("0")) {
            try {
            String NP = AppUtils.getQueryParam("NP", queryString);
            String SN = AppUtils.getQueryParam("SN", queryString);
            String UN = AppUtils.getQueryParam("UN", queryString);
            String FC = AppUtils.getQueryParam("FC", queryString);
            String NK = AppUtils.getQueryParam("NK", queryString);

            String[] sn_un = null;
            String[] sn_flag = null;
            String[] sn_name = null;
            int sn = Integer.parseInt(SN);
            if (sn > 0) {
                // Same size guard as in handleGetMsgEx, applied before the three arrays are
                // allocated.
                if (exceedsCsv(sn, UN) || exceedsCsv(sn, FC) || exceedsCsv(sn, NK)) {
                    return;
                }
                sn_un = new String[sn];
                sn_flag = new String[sn];
                sn_name = new String[sn];
                int ret = AppUtils.splitCsv(sn_un, UN);
                if (sn != ret) {
                    return;
                }
                ret = AppUtils.splitCsv(sn_flag, FC);
                if (sn != ret) {
                    return;
                }
                ret = AppUtils.splitCsv(sn_name, NK);
                if (sn != ret) {
                    return;
                }
            }

            listener.onSimpleInfo2(NP, SN, sn_un, sn_flag, sn_name, seq);
            } catch (NumberFormatException ex) {
            } catch (Exception e) {
            }
        }
        
    }

    /**
     * On success all nine fields go to onGetInfo: NK, PV, EM, AD and PR are URL-decoded, while UN,
     * FC, AG and SX pass through raw. Any other reply produces no callback.
     */
    public void handleGetInfo(String queryString, int seq) {
        String CMD = AppUtils.getQueryParam("CMD", queryString).toUpperCase();
        String RES = AppUtils.getQueryParam("RES", queryString);
        String UN, NK, FC, AG, SX, PV, EM, AD, PR;

        if (CMD.equals("GETINFO") && RES.equals("0")) {
            UN = AppUtils.getQueryParam("UN", queryString);
            NK = AppUtils.getQueryParam("NK", queryString);
            FC = AppUtils.getQueryParam("FC", queryString);
            AG = AppUtils.getQueryParam("AG", queryString);
            SX = AppUtils.getQueryParam("SX", queryString);
            PV = AppUtils.getQueryParam("PV", queryString);
            EM = AppUtils.getQueryParam("EM", queryString);
            AD = AppUtils.getQueryParam("AD", queryString);
            PR = AppUtils.getQueryParam("PR", queryString);
            NK = AppUtils.urlDecode(NK);
            PV = AppUtils.urlDecode(PV);
            EM = AppUtils.urlDecode(EM);
            AD = AppUtils.urlDecode(AD);
            PR = AppUtils.urlDecode(PR);

            listener.onGetInfo(UN, NK, FC, AG, SX, PV, EM, AD, PR, seq);

        }
    }

    /**
     * On success the result is CD parsed as an int rather than a fixed 0, and a non-numeric CD
     * throws out of the handler. Any other reply reports -1.
     */
    public void handleAddToList(String queryString, int seq) {
    	String CMD = AppUtils.getQueryParam("CMD", queryString).toUpperCase();
        String RES = AppUtils.getQueryParam("RES", queryString);
		int result=-1;
        
        if (CMD.equals("ADDTOLIST") && RES.equals("0")) {
            result = Integer.parseInt( AppUtils.getQueryParam("CD", queryString));
		}

		listener.onAddToList(result, seq);
    }

    /**
     * Reports 0 for a successful ACK_ADDTOLIST and -1 otherwise; onAckAddToList is called in both
     * cases.
     */
    public void handleAckAddToList(String queryString, int seq) {
        String CMD = AppUtils.getQueryParam("CMD", queryString).toUpperCase();
        String RES = AppUtils.getQueryParam("RES", queryString);

		int result	=	-1;
		if(CMD.equals("ACK_ADDTOLIST")&&RES.equals("0") )
			result	=	0;

		listener.onAckAddToList(result, seq);
    }

    /**
     * Same 0 or -1 pattern, reported through onDelFromList.
     */
    public void handleDelFromList(String queryString, int seq) {//删除用户
        String CMD = AppUtils.getQueryParam("CMD", queryString).toUpperCase();
        String RES = AppUtils.getQueryParam("RES", queryString);

		int result	=	-1;

		if(CMD.equals("DELFROMLIST")&&RES.equals("0") )
			result	=	0;

		listener.onDelFromList(result, seq);
    }

    /**
     * SC decides which fields are read: for 1, NT and the VC image hex; for 2, RS, plus VC only
     * when RS is not 0; for 3, VC alone. RS stays 0 unless SC is 2. Any exception, such as a
     * non-hex VC or a non-numeric SC or RS, is printed and reported as onVerifyCode(-1, -1, null,
     * null).
     */
    private void handleVerifyCode(String queryString, int seq) {
        try {
            String VC = "";   // 验证码图片的HEX数据
            String NT = "";
            String SC = "";
            String CMD = AppUtils.getQueryParam("CMD", queryString).toUpperCase();
            String RES = AppUtils.getQueryParam("RES", queryString);
            String RS = "0";
            byte[] pause = null;
            if (CMD.equals("VERIFYCODE") && RES.equals("0")) {
                SC = AppUtils.getQueryParam("SC", queryString).toUpperCase();
                if (SC.equals("1")) {
                    NT = AppUtils.getQueryParam("NT", queryString);
                    VC = AppUtils.getQueryParam("VC", queryString);
                    pause = parseHex(VC);
                } else if (SC.equals("2")) {
                    RS = AppUtils.getQueryParam("RS", queryString);
                    if (!RS.equals("0")) {
                        VC = AppUtils.getQueryParam("VC", queryString);
                        pause = parseHex(VC);
                    }
                } else if (SC.equals("3")) {
                    VC = AppUtils.getQueryParam("VC", queryString);
                    pause = parseHex(VC);
                }
                // A numeric SC outside 1 to 3 still reaches the listener, with RS 0, an empty NT
                // and a null image.
                listener.onVerifyCode(Integer.parseInt(SC), Integer.parseInt(RS), NT, pause);
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onVerifyCode(-1, -1, null, null);
        }
    }

    /**
     * A string of length L holds at most L one-character separators, so at most L+1 items. A count
     * above that can never match, for example 5 for "a,b" (L=3, limit 4), so callers reject it
     * before allocating arrays of that size. A null list is rejected as well.
     */
    private static boolean exceedsCsv(int count, String csv) {
        return csv == null || count > csv.length() + 1;
    }

    /**
     * Turns each pair of hex digits into one byte, so "0aff" gives {10, -1}. An odd trailing digit
     * is dropped, null or fewer than two characters yields null, and a non-hex pair throws
     * NumberFormatException.
     */
    private byte[] parseHex(String hex) {
        byte[] pause = null;
        if (hex != null && hex.length() >= 2) {
            int len = hex.length() / 2;
            pause = new byte[len];
            for (int i = 0; i < len; i++) {
                Integer v = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                pause[i] = v.byteValue();
            }
        }
        return pause;
    }

    /**
     * Reads no CMD or RES. SN is the number of results; when it is not numeric, count stays 0, and
     * then, as with SN 0, onFinger receives the raw sn with every array null.
     */
    public void handleFinger(String queryString, int seq) {
        String sn = AppUtils.getQueryParam("SN", queryString);//结果个数
        String un = AppUtils.getQueryParam("UN", queryString);
        String nk = AppUtils.getQueryParam("NK", queryString);
        String ag = AppUtils.getQueryParam("AG", queryString);
        String sx = AppUtils.getQueryParam("SX", queryString);
        String pv = AppUtils.getQueryParam("PV", queryString);
        String fc = AppUtils.getQueryParam("FC", queryString);

        String[] sn_sns = null;
        String[] sn_nick = null;
        String[] sn_ages = null;
        String[] sn_geners = null;
        String[] sn_province = null;
        String[] sn_flag = null;
        int count = 0;
        try {
            count = Integer.parseInt(sn);
        } catch (NumberFormatException e) {
        }

        if (count > 0) {
            // Each of the six lists must pass the size guard and then split into exactly count
            // items; the first failure drops the reply without a callback.
            if (exceedsCsv(count, un) || exceedsCsv(count, nk) || exceedsCsv(count, ag)
                    || exceedsCsv(count, sx) || exceedsCsv(count, pv) || exceedsCsv(count, fc)) {
                return;
            }
            sn_sns = new String[count];
            int ret = AppUtils.splitCsv(sn_sns, un);
            if (count != ret) {
                return;
            }
            sn_nick = new String[count];
            ret = AppUtils.splitCsv(sn_nick, nk);
            if (count != ret) {
                return;
            }
            sn_ages = new String[count];
            ret = AppUtils.splitCsv(sn_ages, ag);
            if (count != ret) {
                return;
            }
            sn_geners = new String[count];
            ret = AppUtils.splitCsv(sn_geners, sx);
            if (count != ret) {
                return;
            }
            sn_province = new String[count];
            ret = AppUtils.splitCsv(sn_province, pv);
            if (count != ret) {
                return;
            }
            sn_flag = new String[count];
            ret = AppUtils.splitCsv(sn_flag, fc);
            if (count != ret) {
                return;
            }
        }
        // The listener receives the arrays in the order UN, FC, AG, SX, NK, PV, which is not the
        // order in which they were split.
        listener.onFinger(sn, sn_sns, sn_flag, sn_ages, sn_geners, sn_nick, sn_province, seq);

    }
   
    /**
     * Reports 0 for a successful LOGOUT and -1 otherwise, through onLogout.
     */
    public void handleLogout(String queryString, int seq) {
        String CMD = AppUtils.getQueryParam("CMD", queryString).toUpperCase();
        String RES = AppUtils.getQueryParam("RES", queryString);

        int result = -1;
        
        if (CMD.equals("LOGOUT") && RES.equals("0")) {
            result = 0;
        }
        listener.onLogout(result, seq);
    }

    /**
     * SN counts the parallel lists UN and ST, and FN is passed on unparsed. SN at 0 or below gives
     * null arrays with a callback, a mismatch gives no callback, and a non-numeric SN is caught
     * without a report.
     */
    public void handleQueryStat2(String queryString, int seq) {
        String CMD = AppUtils.getQueryParam("CMD", queryString).toUpperCase();
        String RES = AppUtils.getQueryParam("RES", queryString);

        if (CMD.equals("QUERY_STAT2") && RES.equals("0")) {
            try {
            String SN = AppUtils.getQueryParam("SN", queryString);
            String UN = AppUtils.getQueryParam("UN", queryString);
            String FN = AppUtils.getQueryParam("FN", queryString);
            String ST = AppUtils.getQueryParam("ST", queryString);

            String[] sn_un = null;
            String[] sn_st = null;
            int sn = Integer.parseInt(SN);
            if (sn > 0) {
                if (exceedsCsv(sn, UN) || exceedsCsv(sn, ST)) {
                    return;
                }
                sn_un = new String[sn];
                sn_st = new String[sn];
                int ret = AppUtils.splitCsv(sn_un, UN);
                if (sn != ret) {
                    return;
                }
                ret = AppUtils.splitCsv(sn_st, ST);
                if (sn != ret) {
                    return;
                }
            }

            listener.onQueryStat2(SN, FN, sn_un, sn_st, seq);
            } catch (NumberFormatException ex) {
            } catch (Exception e) {
            }
        }
       
    }

    public void handleChangeStat(String queryString, int seq) {
        //处理切换状态
    }
  

    /**
     * Sends the code the user entered as VC with SC=2; for an SC=2 reply, handleVerifyCode reads
     * RS.
     */
    public String buildVerifyCodeSubmitCommand(String vercode) {
        String out = "";
        out = "VER=" + "1.4" + "&"
                + "CON=" + NetworkState.getState() + "&"
                + "CMD=" + "VERIFYCODE" + "&"
                + "SEQ=" + seq + "&"
                + "UIN=" + uin + "&"
                + "SID=" + sid + "&"
                + "XP=" + xp + "&"
                + "SC=" + "2" + "&"
                + "VC=" + vercode;
        return out;

    }

    /**
     * Asks for a code image with SC=3 and FM=1; an SC=3 reply carries the image as VC hex, which
     * handleVerifyCode turns into bytes.
     */
    public String buildVerifyCodeRequestCommand() {
        String out = "";
        out = "VER=" + "1.4" + "&"
                + "CON=" + NetworkState.getState() + "&"
                + "CMD=" + "VERIFYCODE" + "&"
                + "SEQ=" + seq + "&"
                + "UIN=" + uin + "&"
                + "SID=" + sid + "&"
                + "XP=" + xp + "&"
                + "SC=" + "3" + "&"
                + "FM=" + "1";
        return out;

    }
}
