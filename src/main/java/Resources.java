/**
 * The IM's texts: the labels of its screens and forms, the quick phrases, the province names of
 * the contact search, and the prefixes of the error codes MessageSender reports.
 */
public class Resources {

    // Buddy list groups, by the group ids of BuddyListView: 1 friends online, 0 all friends,
    // 2 strangers, 3 recent contacts (their rows open the history).
    public String loggedInGroupTitle = "在线好友";
    public String allGroupTitle = "我的好友";
    public String busyGroupTitle = "陌生人";
    public String awayGroupTitle = "最近联系人";
    public String idleMessage = "按5键查看新消息";
    public String idleAltMessage = "按*键切换分组方式";
    public String unreadNotice = "您有新的消息";

    // Soft keys and commands.
    // The history's soft keys (GameController.getTitle/getSubtitle): ChatScreen3's previous and
    // open commands, as MenuScreen matches them.
    public String titleText = "上一条";
    public String subtitleText = "打开";
    public String okLabel = "确定";
    public String backLabel = "返回";
    public String backText = "返回";
    public String cancelLabel = "取消";
    public String closeLabel = "关闭";
    public String sendLabel = "发送";
    public String optionsLabel = "选项";
    public String selectLabel = "选择";
    public String openLabel = "打开";
    public String nextLabel = "下一条";
    public String previousLabel = "上一条";
    public String prevLabel = "上一个";
    public String saveLabel = "保存";
    public String addLabel = "同意";
    public String deleteLabel = "拒绝";
    public String editLabel = "回复";
    public String editNameLabel = "附言";
    public String infoLabel = "资料";
    public String detailsLabel = "详细";

    // Chat window and history.
    public String detailTitle = "详细资料";
    public String inputTitle = "输入消息";
    public String emptyMessageText = "消息不能为空";
    public String tooLongText = "消息太长";
    public String phrasesTitle = "常用语";
    /**
     * Ten quick phrases, offered in this order.
     */
    public String[] phrases = { "你好", "在吗?", "好的", "谢谢", "再见", "稍等一下", "没问题", "我在忙,稍后联系",
            "晚安", "哈哈" };
    /**
     * The chat window's tools in order: emoji, quick phrases, history.
     */
    public String[] toolHints = { "表情", "常用语", "聊天记录" };
    public String headerTitle = "聊天记录";
    public String emptyMessage = "没有聊天记录";

    // Contact details.
    public String nameLabel = "昵称: ";
    public String titleLabel = "号码: ";
    /**
     * enabledText is the female label and disabledText the male one.
     */
    public String enabledText = "女";
    public String disabledText = "男";
    public String timeLabel = "年龄: ";
    public String amountLabel = "地区: ";
    public String infoTitle = "提示";
    public String browserNotice = "退出程序后将打开浏览器";

    // Verification code dialog.
    public String inputPrompt = "请输入图片中的验证码:";
    public String emptyInputText = "验证码不能为空";
    public String errorTitle = "错误";
    public String failedText = "验证失败,请重试";
    public String quitPrompt = "放弃验证将退出登录,确定吗?";
    public String waitingText = "正在验证,请稍候...";

    // Adding contacts and the contact search; the system notices of types 1 (a request
    // accepted), 2 (a request to add this number), 3 (added by), 4 (a request refused).
    public String alertTitle = "提示";
    public String confirmTitle = "添加好友";
    public String promptText = "添加成功";
    /**
     * The texts with a leading space follow a number, as in "12345 需要验证,请输入附言".
     */
    public String removeConfirmText = " 需要验证,请输入附言";
    public String confirmSuffix = " 拒绝被加为好友";
    public String errorText = "操作失败";
    public String noticeText = "好友已删除";
    public String searchPrompt = "正在查找,请稍候...";
    public String notFoundText = " 已经是您的好友";
    public String busyText = "不能添加自己为好友";
    public String invalidKeyText = "号码不正确";
    public String unavailableText = "此号码在黑名单中";
    public String serverErrorText = "请求已在处理中";
    public String resultTitle = "系统消息";
    public String recordTitle = "查找结果";
    public String noteSuffix = " 通过了您的好友请求";
    /**
     * Ends in a colon and a newline, so what follows starts on its own row.
     */
    public String fieldSeparator = " 请求加您为好友:\n";
    public String deletePrompt = " 已将您加为好友";
    public String modifyPrompt = " 拒绝了您的好友请求:";
    public String nameTitle = "附言";
    public String savedText = "正在查找...";
    public String searchModeTitle = "查找方式";
    public String searchByiCCID = "按号码查找";
    public String searchByKey = "按条件查找";
    public String keyLabel = "号码";
    public String ageLabel = "年龄";
    public String genderLabel = "性别";
    public String genderFemale = "女";
    public String genderMale = "男";
    public String maleText = "男";
    public String femaleText = "女";
    public String levelLabel = "地区";
    /**
     * Same texts as timeLabel and amountLabel.
     */
    public String levelPrefix = "年龄: ";
    public String commentPrefix = "地区: ";
    // Entry i is sent as province code (i + 2) % 34.
    public String[] levelOptions = { "北京", "天津", "上海", "重庆", "河北", "山西", "内蒙古", "辽宁", "吉林", "黑龙江",
            "江苏", "浙江", "安徽", "福建", "江西", "山东", "河南", "湖北", "湖南", "广东", "广西", "海南", "四川", "贵州",
            "云南", "西藏", "陕西", "甘肃", "青海", "宁夏", "新疆", "台湾", "香港", "澳门" };

    // Help topics.
    public String menuTitle = "帮助";
    public String firstTopic = "登录";
    public String firstTopicText = "输入号码和密码后选择登录。勾选保存密码,下次登录时无需再输入。";
    public String secondTopic = "好友列表";
    public String secondTopicText = "上下键选择好友,确定键打开聊天窗口,0键展开或收起分组,*键切换分组方式,5键查看新消息。";
    public String thirdTopic = "聊天";
    public String thirdTopicText = "在聊天窗口中按确定键输入消息,左软键打开表情和常用语,聊天记录保存在手机中。";

    // What MessageSender puts before an error code: "网络错误:40".
    public String prefix = "网络错误";
    public String altPrefix = "登录已失效";
    public String noticePrefix = "无法连接服务器";
    public String separator = ":";

    /**
     * The language of the device (microedition.locale), "zh-CN" when it names none.
     */
    public static String getLanguage() {
        String locale = System.getProperty("microedition.locale");
        // An empty property counts as naming no locale.
        return locale == null || locale.length() == 0 ? "zh-CN" : locale;
    }
}
