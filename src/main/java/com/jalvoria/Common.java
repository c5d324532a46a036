/*
 * Holds the app's settings and call state in static fields, along with the helpers that read,
 * write and act on them. Settings are saved as name=value text through FilesUtil in two files.
 * Each loader fills the fields from its file, or writes the current values when the file is empty
 * or missing. The path getters pick one of two URL sets from iSipPlatform and iSipTest, and
 * iServerUrl() picks the base address. The call entry points read iCallNumber and reload the call
 * settings. They send short numbers to the system dialer, and otherwise start CallWaitActivity for
 * callback or InCallActivity with an address built from iSipPrefix1().
 */
package com.jalvoria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.jalvoria.http.Net;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.linphone.InCallActivity;

/**
 * Every member is static, so each field has one copy for the whole process, and a value set by one
 * screen is what every later caller sees.
 */
public class Common { // 公用函数
    /**
     * Appended after a colon to the default iServerUrl and iServerUrl_sip when the class is
     * initialized; changing it later does not change those strings.
     */
    public final static String PORT = "9999";

    /**
     * Holds the comma-separated name=value record that updateSettingFile writes and
     * InitSettingsFile parses.
     */
    public final static String FILENAMEDAT = "setting.dat"; // 设置文件
    public final static String FILE_APK = "Yaloe.apk"; // 安装包文件
    public final static String FILE_HELP = "help.txt"; // 帮助说明文件
    public final static String FILE_ABOUT = "about.txt"; // 关于
    public final static String FILE_CZSM = "chongzhiintro.txt"; // 充值说明文件
    /**
     * Because this constant matches neither "Yaloe" nor "Astgo", the path getters return the
     * "/yaloe/" set unless iSipTest is true, iSipPort() returns "5060", and both prefix getters
     * return "".
     */
    public static final String iSipPlatform = "VOS";

    /**
     * 服务器IP
     */
    public static String iServerUrl = "http://203.0.113.10:" + Common.PORT;

    /**
     * 替代地址
     */
    public static String iServerUrl_sip = "http://203.0.113.10:" + Common.PORT;

    public static String iSipDomain = "http://203.0.113.10:6088";

    /**
     * 最后访问的服务器地址(需要登录的服务请用函数 iServerUrl())
     */
    public static String iServerTmpUrl = "";

    /**
     * 产品号
     */
    public static String iMcid = "8338";

    /**
     * 设置是否直拨
     */
    public static int iCallShowNumber = 0;

    /**
     * 直拨时添加拨号前缀
     */
    public static String iShowNumberPrefix = "";

    /***
     * VOS 拨打８打头时
     */
    public static String iHideNumberPrefix = "8";

    /**
     * 是否显示群呼
     */
    public static int iShowGroupCall = 1;

    public static int iShowWebSiteFlag = 1;

    /**
     * 是否显示重拨按钮
     */
    public static boolean iHideCallBack = false;

    /**
     * 是否进行sip呼叫测试
     */
    public static boolean iSipTest = false;
    public static String iSipTest_ip = "203.0.113.20:5060";
    public static String iSipTest_Account = "806";
    public static String iSipTest_password = "SIP_TEST_PASSWORD";

    public static String iSipAccount = "";

    public static String iSippassword = "";

    /**
     * Evaluated once, when Common is first loaded, so YaloeApplication.getInstance() must already
     * return a usable object at that moment or class initialization fails.
     */
    public static String iVersion = YaloeApplication.getInstance()
            .getVersionName();

    /** Android ,IOS **/
    public static String iPlatform = "Android";

    /** 虚拟产品识别码 */
    public static String iProduct = iMcid;

    /** imsi */
    public static String iImsi = "";

    /** 手机硬件信息 */
    public static String iModel = "";

    public static String iResolution = "480*800";

    /**
     * SIM卡类型
     */
    public static int iSIM_TYPE = -1;

    /**
     * iOSVersionRelease, iOSSDK, iBRAND and iModel are filled and trimmed by androidOsInfo();
     * until it runs they keep these initial values.
     */
    public static String iOSVersionRelease = ""; // OS当前版本

    /** 当前产品固件Firmware版本 */
    public static String iOSSDK = "";

    public static String iBRAND = "";

    public static String serviceTel = "";

    public static String account_balance = "0"; // 账户余额

    public static int smsvalidate = 0; // 是否需要短信校验

    public static boolean deleteCalllogFlag = false; // 是否删除了通话记录
    public static boolean deleteContactFlag = false; // 是否删除了联系人
    public static boolean insertCalllogFlag = false; // 是否添加了通话记录

    public static int iPhoneState = 0; // 电话状态

    public static int iAutoAnswerFlag = 0; // 是否是自动接听(SIP专用)
    public static int iSubmitCall = 0; // 防止多次点击拨号
    /**
     * Stored both as calltype in setting.dat and as callsettype in callset.dat, so whichever
     * loader runs last decides the value; the call methods reload callset.dat before every call.
     */
    public static int iCallType = 2; // 呼叫模式 0为自动，1为回拔，2为分机,3为全部选项
    /**
     * Saved as UseCallType by updateCallSetData and restored by InitCallSetData.
     */
    public static int iUseCallType = 0; // 最后一次使用的拨号方式，而不是设置中的呼叫模式
    public static int iIapid = 0; // 支付方式

    public static String iCallName = ""; // 电话本呼叫时姓名
    /**
     * Both call methods copy iCallNumber here just before routing a non-system call, so it holds
     * the number that was actually routed.
     */
    public static String iCallTrueNumber = ""; // 当从电话本选择时，真实呼叫的号码
    /**
     * Input to submitCall and submitCall1; when empty, both return at once without loading
     * settings or starting anything.
     */
    public static String iCallNumber = ""; // 呼叫的号码

    public static String iCallPhoneNumber = ""; // 呼叫的手机号码

    public static String iMyPhoneNumber = ""; // 我的手机号码

    public static String iNativePhoneNumber = ""; // 本机手机号码

    public static String iPassword = ""; // 密码

    public static String iAccount = ""; // 账号

    public static String iCallUrl = ""; // 登录返回的URL

    public static String iCallPlatform = ""; // 接入平台

    public static String iUpdateUrl = ""; // 下载路径

    public static String iUpdateType = ""; // 更新类型

    public static String iChongZhiOrderId = ""; // 充值订单号

    /**
     * iCallIPprf and iCallIPdiv round-trip through the IPprf and IPdiv entries of callset.dat.
     */
    public static String iCallIPprf = ""; // 回拔接入号码1
    public static String iCallIPdiv = ""; // 回拔接入号码2

    public static double iDownloadFileSize = 0; // 下载文件大小

    public static double iDownloadFileCurrentSize = 0; // 下载当前大小

    public static int iOutgingChooserFlag = 0; // 是否用自己的外拔

    public static int iWidthPixels = 320; // 屏幕宽度

    public static int iheightPixels = 480; // 屏幕高度

    public static boolean iShowAnswerCount = false; // 是否是第一次显示

    public static boolean iTempUseSystemTel = false; // 拨号时是否使用过系统电话

    /**
     * 充值listiview 本地支付方式的选中的item
     */
    public static int ch_list_item_local = 2;

    /**
     * 充值listiview 支付宝支付方式的选中的item
     */
    public static int ch_list_item_zfb = 2;

    public static int SHOW_KEYBOARD = 1;

    public static String iServerUrl() {
        if (Common.iServerTmpUrl != null && Common.iServerTmpUrl.length() > 7) {
            return Common.iServerTmpUrl;
        }

        return Common.iServerUrl;
    }

    /**
     * Returns true only when there is an active network and it reports itself available; no active
     * network yields false.
     */
    public static boolean detect(Context act) {
        boolean state = false;
        ConnectivityManager cm = (ConnectivityManager) act.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null) {
            state = cm.getActiveNetworkInfo().isAvailable();
        }
        return state;
    }

    /**
     * Every path getter follows this rule: the "/phoneapi/" .php path when iSipPlatform is "Yaloe"
     * or iSipTest is true, otherwise the "/yaloe/" path. With iSipPlatform fixed, iSipTest alone
     * decides.
     */
    public static String iPayListPath() {
        if (iSipPlatform.equals("Yaloe") || Common.iSipTest) {
            return "/phoneapi/paylist.php";
        }
        return "/yaloe/payList.do";
    }

    /**
     * Unlike most getters, the fallback here ends in .jsp rather than .do.
     */
    public static String iAlipayNotifyPath() {
        if (iSipPlatform.equals("Yaloe") || Common.iSipTest) {
            return "/thirdpay/AliSecurity/notify_url.php";
        }
        return "/yaloe/notify_url.jsp";
    }

    /**
     * With iSipPlatform fixed as it is, this returns "5060"; the other two branches are reached
     * only if that constant is changed.
     */
    public static String iSipPort() {
        if (iSipPlatform.equals("Yaloe")) {
            return "6088";
        } else if (iSipPlatform.equals("Astgo")) {
            return "5080";
        }
        return "5060";
    }

    /**
     * Prepended to iCallNumber to form the InCallActivity address; it is empty here, so
     * "13812345678" is sent unchanged.
     */
    public static String iSipPrefix1() {
        if (iSipPlatform.equals("Yaloe")) {
            return "903";
        }
        return "";
    }

    /**
     * The call paths in this class apply only iSipPrefix1(), not this one.
     */
    public static String iSipPrefix2() {
        if (iSipPlatform.equals("Yaloe")) {
            return "904";
        }
        return "";
    }

    public static String iRegisterPath() {
        if (iSipPlatform.equals("Yaloe") || Common.iSipTest) {
            return "/phoneapi/register.php";
        }
        return "/yaloe/register.do";
    }

    public static String iLoginPath() {
        if (iSipPlatform.equals("Yaloe") || Common.iSipTest) {
            return "/phoneapi/login.php";
        }
        return "/yaloe/login.do";
    }

    public static String iCallPath() {
        if (iSipPlatform.equals("Yaloe") || Common.iSipTest) {
            return "/phoneapi/call.php";
        }
        return "/yaloe/call.do";
    }

    public static String iQueryPath() {
        if (iSipPlatform.equals("Yaloe") || Common.iSipTest) {
            return "/phoneapi/query.php";
        }
        return "/yaloe/query.do";
    }

    public static String iChongzhiPath() {
        if (iSipPlatform.equals("Yaloe") || Common.iSipTest) {
            return "/phoneapi/chongzhi.php";
        }
        return "/yaloe/chongzhi.do";
    }

    public static String iFindpwdPath() {
        if (iSipPlatform.equals("Yaloe") || Common.iSipTest) {
            return "/phoneapi/findpwd.php";
        }
        return "/yaloe/findpwd.do";
    }

    public static String iUpdatePath() {
        if (iSipPlatform.equals("Yaloe") || Common.iSipTest) {
            return "/phoneapi/update.php";
        }
        return "/yaloe/update.do";
    }

    public static String iBangdinghaomaPath() {
        if (iSipPlatform.equals("Yaloe") || Common.iSipTest) {
            return "/phoneapi/bangdinghaoma.php";
        }
        return "/yaloe/bangdinghaoma.do";
    }

    public static String iBangdingnewhaomaPath() {
        if (iSipPlatform.equals("Yaloe") || Common.iSipTest) {
            return "/phoneapi/bangdingnewhaoma.php";
        }
        return "/yaloe/bangdingnewhaoma.do";
    }

    public static String iChangepasswordPath() {
        if (iSipPlatform.equals("Yaloe") || Common.iSipTest) {
            return "/phoneapi/changepassword.php";
        }
        return "/yaloe/changepassword.do";
    }

    public static String iGetMsgPath() {
        if (iSipPlatform.equals("Yaloe") || Common.iSipTest) {
            return "/phoneapi/getMsg.php";
        }
        return "/yaloe/getMsg.do";
    }

    public static String iValidatePhoneNumberPath() {
        if (iSipPlatform.equals("Yaloe") || Common.iSipTest) {
            return "/phoneapi/validate.php";
        }
        return "/yaloe/validate.do";
    }

    public static String iQueryChongZhiStatusPath() {
        if (iSipPlatform.equals("Yaloe") || Common.iSipTest) {
            return "/phoneapi/querychongzhistatus.php";
        }
        return "/yaloe/querychongzhistatus.do";
    }

    public static String iCommendFirendPath() {
        if (iSipPlatform.equals("Yaloe") || Common.iSipTest) {
            return "/phoneapi/commend.php";
        }
        return "/yaloe/commend.do";
    }

    /**
     * Like the notify path, the fallback here is a .jsp page.
     */
    public static String iSipInfoPath() {
        if (iSipPlatform.equals("Yaloe") || Common.iSipTest) {
            return "/phoneapi/getphone.php";
        }
        return "/yaloe/getphone.jsp";
    }

    /**
     * Written as the leading v entry of setting.dat; InitSettingsFile has no branch for it, so it
     * is skipped on load.
     */
    public final static int FILEDATAVERSION = 1;

    /**
     * Builds one line such as "v=1,calltype=2,iapid=0,phonenumber=,account=...", where empty
     * fields become "name=". Values must not contain ',' or '=', because the reader splits on both
     * and keeps only the text between them. The mode argument is passed through to FilesUtil
     * unchanged.
     */
    public static void updateSettingFile(Context c, int mode) {
        // 保存数据
        String rdata = "";
        rdata = "v=" + FILEDATAVERSION + ",";
        rdata += "calltype=" + iCallType + ",";
        rdata += "iapid=" + iIapid + ",";
        rdata += "phonenumber=" + iMyPhoneNumber + ",";
        rdata += "account=" + iAccount + ",";
        rdata += "password=" + iPassword + ",";
        rdata += "serverurl=" + iServerUrl + ",";
        rdata += "callurl=" + iCallUrl + ",";
        rdata += "imsi=" + iImsi;
        FilesUtil.writeFiles(c, FILENAMEDAT, rdata, mode);
    }

    /**
     * Each of the 4 positions is an independent digit 0-9, and leading zeros are kept, so "0427"
     * is a possible result.
     */
    public static String randomCode() {
        // 随机取4位
        StringBuffer randomBuf = new StringBuffer();
        for (int j = 0; j < 4; j++) {
            int readomWordNum = (int) (Math.random() * 10);// 获得10以下的数
            randomBuf.append(readomWordNum);
        }
        return randomBuf.toString();
    }

    /**
     * An empty or missing file is created from the current field values, and the method returns
     * without parsing anything.
     */
    public static void InitSettingsFile(Context c, int mode) {
        // 读取数据
        String rdata = "";
        String[] data;
        String name;
        String val;
        rdata = FilesUtil.readFiles(c, FILENAMEDAT);
        if (rdata == null || rdata.length() == 0) {
            // 没有文件
            updateSettingFile(c, mode);
            return;
        }

        // The split keeps only item[1], so "a=b=c" loads "b". An unknown name is ignored, and a
        // non-numeric calltype or iapid makes parseInt throw out of this method.
        data = rdata.split(",");
        for (int i = 0; i < data.length; i++) {
            String item[] = data[i].split("=");
            if (item.length > 1) {
                name = item[0];
                val = item[1];
                // An entry such as "account=" splits into one element, so it is skipped earlier,
                // and the field keeps its current value instead of becoming empty.
                if (val.length() > 0) {

                    if (name.equals("calltype")) {
                        iCallType = Integer.parseInt(val);
                    } else if (name.equals("iapid")) {
                        iIapid = Integer.parseInt(val);
                    } else if (name.equals("phonenumber")) {
                        iMyPhoneNumber = val;
                    } else if (name.equals("account")) {
                        iAccount = val;
                    } else if (name.equals("password")) {
                        iPassword = val;
                    } else if (name.equals("serverurl")) {
                        iServerUrl = val;
                    } else if (name.equals("callurl")) {
                        iCallUrl = val;
                    } else if (name.equals("imsi")) {
                        iImsi = val;
                    }
                }
            }
        }
    }

    // 号码处理
    public static String checkPhoneNum(String phoneNum) {
        // Returns the 11-digit mobile number without a leading 86 or +86, e.g. "+8613812345678"
        // gives "13812345678". Any input that does not fully match, such as a 10-digit number,
        // gives "".
        Pattern p1 = Pattern
                .compile("^((\\+{0,1}86){0,1})1[0-9]{10}");
        Matcher m1 = p1.matcher(phoneNum);
        StringBuffer sb = new StringBuffer();
        if (m1.matches()) {
            Pattern p2 = Pattern.compile("^((\\+{0,1}86){0,1})");// 这样只会匹配到第一个+86，我们假设只会在头上出现
            Matcher m2 = p2.matcher(phoneNum);
            // p2 is anchored with ^, so find() succeeds at most once, at position 0 (possibly as
            // an empty match), and only a leading prefix is removed.
            while (m2.find()) {
                m2.appendReplacement(sb, "");
            }
            m2.appendTail(sb);
        }
        return sb.toString();
    }

    /**
     * 判断手机号码是否合法
     */
    public static boolean isMobileNO(String mobiles) {

        // Requires exactly 11 digits starting 13 to 18, e.g. "13812345678" is true and
        // "19812345678" or "+8613812345678" is false.
        Pattern p = Pattern
                .compile("^((13[0-9])|(14[0-9])|(15[0-9])|(16[0-9])|(17[0-9])|(18[0-9]))\\d{8}$");
        Matcher m = p.matcher(mobiles);

        return m.matches();
    }

    /**
     * matches() must cover the whole string, so "010-12345678" (3, optional dash, 8 digits) and
     * "0101-1234567" (4, optional dash, 7 digits) both pass.
     */
    private static String REG_EXP = "^([0-9]{3}-?[0-9]{8})|([0-9]{4}-?[0-9]{7})$";

    /*
     * 方法1：使用String.matches(String REG_EXP)方法来验证电话号码
     */
    public static boolean useMatches(String phoneNum) {
        // A null number gives false instead of being matched.
        return phoneNum != null ? phoneNum.matches(REG_EXP) : false;

    }

    /*
     * 方法2：将正则表达式验证符编译为一个 Pattern，然后用此创建一个Matcher对象，使用Matcher对象的matches方法来验证电话号码
     */
    public static boolean usePattern(String phoneNum) {
        // Gives the same result as useMatches for non-null input; the pattern is compiled again on
        // every call.
        Pattern p = Pattern.compile(REG_EXP);
        Matcher m = p.matcher(phoneNum);
        return (m.matches());
    }

    /**
     * 去除空白的字符
     */

    public static String replaceBlank(String str) {
        String dest = "";
        if (str != null) {
            // The \s* branch also matches empty strings, but replacing those with "" changes
            // nothing, so the net effect is to drop whitespace and then hyphens: " 138-1234 5678"
            // gives "13812345678". Null gives "".
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
            dest = dest.replaceAll("-", "");
        }
        return dest;
    }

    /**
     * 对号码进行各种判断
     *
     * @param number 号码
     */
    public static String analysePhoneNumber(String number) {
        // Normalizes in order: strip blanks and hyphens, cut through the first "+86", cut through
        // any remaining "+", then drop one known 5-digit prefix.
        String ret = "";
        ret = replaceBlank(number);
        int idx;

        // indexOf finds "+86" anywhere, not only at the start, and everything before it is
        // discarded along with it.
        idx = ret.indexOf("+86");
        if (idx != -1) {
            ret = ret.substring(idx + 3);
        }

        idx = ret.indexOf("+");
        if (idx != -1) {
            ret = ret.substring(idx + 1);
        }

        // Only strings longer than 5 characters are checked, so "1795113812345678" becomes
        // "13812345678", while "17951" alone stays as it is.
        if (ret.length() > 5) {
            String prefix = ret.substring(0, 5);
            if (prefix.equals("17951") || prefix.equals("12593")
                    || prefix.equals("17911") || prefix.equals("10193")
                    || prefix.equals("17909")) {
                ret = ret.substring(5);
            }
        }
        return ret;
    }

    /**
     * 是否是系统电话号码
     *
     * @param number 号码
     */
    public static boolean isSystemPhoneCall(String number) {
        // True when the normalized number has 1 to 5 characters, e.g. "10086" (5) is true and
        // "13812345678" is false; an empty result is false.
        String tmp = analysePhoneNumber(number);
        if (tmp != null && tmp.length() > 0 && tmp.length() < 6) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Example: model "ABC " and release "13" give iModel "ABC:V13". Any exception is printed, and
     * fields assigned before it keep their new values.
     */
    public static void androidOsInfo() {
        try {
            iModel = Build.MODEL;
            iModel = iModel.trim();

            iOSVersionRelease = Build.VERSION.RELEASE;
            iOSVersionRelease = iOSVersionRelease.trim();

            iOSSDK = Build.VERSION.SDK;
            iOSSDK = iOSSDK.trim();

            iBRAND = Build.BRAND;
            iBRAND = iBRAND.trim();

            // With an empty model, the platform name stands in, giving "Android:V13".
            if (iModel == null || iModel.length() == 0) {
                iModel = iPlatform + ":V" + iOSVersionRelease;
            } else {
                iModel = iModel + ":V" + iOSVersionRelease;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Holds the '|'-separated name=value record used by InitCallSetData and updateCallSetData.
     */
    public final static String CALLDATA = "callset.dat";

    /**
     * Same scheme as InitSettingsFile but split on '|'. A missing or empty file is first written
     * from the current fields.
     */
    public static void InitCallSetData(Context c, int mode) {
        try {
            // 读取数据
            String rdata = "";
            rdata = FilesUtil.readFiles(c, CALLDATA);
            if (rdata == null || rdata.length() == 0) {
                // 没有文件
                updateCallSetData(c, mode);
                return;
            }

            // The pipe must be escaped because split takes a regular expression, where a bare | is
            // alternation.
            String[] data = rdata.split("\\|");
            for (int i = 0; i < data.length; i++) {
                String item[] = data[i].split("=");
                if (item.length > 1) {
                    String name = item[0];
                    String val = item[1];
                    if (val.length() > 0) {
                        if (name.equals("callsettype")) {
                            iCallType = Integer.parseInt(val);
                        } else if (name.equals("IPprf")) {
                            iCallIPprf = val;
                        } else if (name.equals("IPdiv")) {
                            iCallIPdiv = val;
                        } else if (name.equals("SHOW")) {
                            iCallShowNumber = Integer.parseInt(val);
                        } else if (name.equals("UseCallType")) {// 最后一次使用回拔还是分机
                            iUseCallType = Integer.parseInt(val);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // A bad number stops parsing at that item, and fields set by earlier items keep their
            // loaded values.
            ex.printStackTrace();
        }
    }

    /**
     * Values must not contain '|' or '=', or InitCallSetData will read them back cut short.
     */
    public static void updateCallSetData(Context c, int mode) {
        // 保存数据
        String rdata = "";
        rdata = "callsettype=" + iCallType + "|";// 拨号方式
        rdata += "IPprf=" + iCallIPprf + "|";
        rdata += "IPdiv=" + iCallIPdiv + "|";
        rdata += "SHOW=" + iCallShowNumber + "|";
        rdata += "UseCallType=" + iUseCallType;// 最后一次使用呼叫是通过回拔还是分机
        FilesUtil.writeFiles(c, CALLDATA, rdata, mode);
    }

    /**
     * Only builds the toast; callers must call show() themselves, as the call methods do.
     */
    public static Toast showErrorInfo(Context context, int res) {
        Toast toast = Toast.makeText(context, context.getString(res),
                Toast.LENGTH_SHORT);

        return toast;
    }

    /**
     * Holds the resolved mode for the call being placed; a shared static, so it is overwritten by
     * each call.
     */
    private static int callType;

    // 不检测网络，非回拨时直接走分机呼叫
    public static void submitCall1(final Activity activity, final Context c,
                                   int mode) {
        // Differs from submitCall: there is no connectivity check, and every mode other than 1,
        // including 3, goes straight to InCallActivity.
        if (iCallNumber.length() > 0) {
            // Reloads callset.dat so the saved iCallType is used; a value changed only in memory
            // is replaced whenever the file has a non-empty entry.
            InitCallSetData(c, mode);
            // Runs before any normalization, so a number with '+' such as "+8613812345678" is
            // rejected here.
            if (!isNumeric1(iCallNumber)) {
                showErrorInfo(activity, R.string.account_error).show();
                return;
            }
            // Numbers of 5 characters or fewer after normalization go to the system dialer and
            // skip the mode logic.
            if (Common.isSystemPhoneCall(iCallNumber)) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + iCallNumber));
                activity.startActivity(intent);
                return;
            }

            callType = iCallType;

            // Auto mode picks extension calling when Net.getNetType() returns NET_WIFI and callback
            // for any other result.
            if (callType == 0) { // 为自动检测模式
                if (Net.getNetType() == Net.NET_WIFI) {
                    callType = 2;
                } else {
                    callType = 1;
                }
            }

            // Saved before routing, since CallWaitActivity starts without extras.
            iCallTrueNumber = iCallNumber;
            if (callType == 1) { // 回拨模式
                Intent intent = new Intent();
                intent.setClass(activity, CallWaitActivity.class);
                activity.startActivity(intent);
            } else {
                // The "add" extra is the prefixed number; "calltype" is fixed at 2 on this path.
                String mAddress = Common.iSipPrefix1() + iCallNumber;
                Intent intent = new Intent(c, InCallActivity.class);
                intent.putExtra("calltype", 2);
                intent.putExtra("add", mAddress);
                c.startActivity(intent);
            }
        }
    }

    /**
     * Strips outer whitespace, inner spaces and hyphens, then requires digits only. "[0-9]*"
     * accepts an empty result, so " - " returns true, while "138-1234 5678" is true and "+86138"
     * is false.
     */
    public static boolean isNumeric1(String str) {
        String temp = str.trim();
        temp = temp.replaceAll(" ", "");
        temp = temp.replaceAll("-", "");
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(temp);
        if (isNum.matches()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * iCallNumber must be set before calling, and the static select field is reset on each call
     * that reaches the mode-3 dialog.
     */
    public static void submitCall(final Activity activity, final Context c,
                                  int mode) {
        if (iCallNumber.length() > 0) {
            InitCallSetData(c, mode);
            if (!isNumeric1(iCallNumber)) {
                showErrorInfo(activity, R.string.account_error).show();
                return;
            }
            if (Common.isSystemPhoneCall(iCallNumber)) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_CALL);
                // 如果是联系人拨号，则需要取全部输入的合法字符。
                intent.setData(Uri.parse("tel:" + iCallNumber));
                activity.startActivity(intent);
                return;
            }

            // The network check comes after the system-dialer branch, so short numbers can be
            // dialed without a connection.
            if (!Common.detect(activity)) {
                showErrorInfo(activity, R.string.net_con_error).show();
                return;
            }

            callType = iCallType;

            if (callType == 0) { // 为自动检测模式
                if (Net.getNetType() == Net.NET_WIFI) {
                    callType = 2;
                } else {
                    callType = 1;
                }
            }

            iCallTrueNumber = iCallNumber;
            if (callType == 1) { // 回拨模式
                Intent intent = new Intent();
                intent.setClass(activity, CallWaitActivity.class);
                activity.startActivity(intent);
            } else if (callType == 2) {
                String mAddress = Common.iSipPrefix1() + iCallNumber;
                Intent intent = new Intent(c, InCallActivity.class);
                intent.putExtra("calltype", callType);
                intent.putExtra("add", mAddress);
                c.startActivity(intent);
            } else if (callType == 3) {
                // 选择拨号方式
                // The dialog opens with item 0 checked, so the selection starts there.
                select = 0;
                // The listeners run after this method returns, so the choice is kept in the static
                // select field rather than in a local variable.
                new AlertDialog.Builder(c)
                        .setTitle(R.string.more_bhfs)
                        .setSingleChoiceItems(R.array.call_setting_zhibo, 0,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Records the tapped item; OK then reads it, so the last
                                        // tap before OK wins.
                                        select = which;
                                    }
                                })
                        .setPositiveButton(R.string.app_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Item 0 starts CallWaitActivity for callback; any other
                                        // item starts InCallActivity with calltype 2.
                                        if (select == 0) {
                                            Intent intent = new Intent();
                                            intent.setClass(c,
                                                    CallWaitActivity.class);
                                            c.startActivity(intent);
                                        } else {
                                            String mAddress = Common
                                                    .iSipPrefix1() + iCallNumber;
                                            Intent intent = new Intent(c,
                                                    InCallActivity.class);
                                            intent.putExtra("calltype", 2);
                                            intent.putExtra("add", mAddress);
                                            c.startActivity(intent);
                                        }
                                        // Cancel has no listener, so dismissing that way starts no
                                        // call.
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(R.string.app_cancel, null)
                        .show();
            }
        }
    }

    /**
     * Written by the dialog's item listener and read by its OK listener.
     */
    private static int select = 0;

    /**
     * Looks up the number through the phone-lookup filter URI and returns the display name of the
     * first row, or "" when nothing matches.
     */
    public static String getContactNameByPhoneNumber(Context context,
                                                     String address) {

        String contactName = "";

        ContentResolver cr = context.getContentResolver();

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));

        // 1. 通过呼入电话号码去联系人数据库中查找
        Cursor pCur = cr.query(uri, null, "data1 = ?", new String[]{address}, null);

        // 2. 从通讯录中获取该号码的联系人的名字
        if (pCur.moveToFirst()) {
            // Only the first row is read, even if several contacts share the number.
            contactName = pCur.getString(pCur
                    .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }
        pCur.close();
        return contactName;
    }

    /**
     * Example: "13812345678" becomes "138 1234 5678"; the 12-digit "010123456789" becomes "0101
     * 2345 6789"; other lengths are returned unchanged. The second insert index counts the space
     * already added.
     */
    private static String formatNumber(String number) {
        StringBuffer sb = new StringBuffer(number);
        if (number.length() == 11) {
            sb.insert(3, " ");
            sb.insert(8, " ");
        } else if (number.length() == 12) {
            sb.insert(4, " ");
            sb.insert(9, " ");
        }

        return sb.toString();
    }

    /**
     * 判断传递进来的字符串是否全部是由数字组成
     *
     * @param str 需要判断的字符串
     * @return true | false
     */
    private static boolean checkData(String str) {
        // Unlike isNumeric1, this needs at least one digit and allows no spaces or hyphens, so ""
        // is false.
        return str.matches("[0-9]+");
    }

    /**
     * 关闭Cursor
     *
     * @param cursor 需要关闭的数据源
     */
    public static void closeCursor(Cursor cursor) {
        // A null cursor is ignored, so this can be called in cleanup whether or not the query
        // returned one.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * 将Map转成xml格式的字符串
     */
    public static String Map2String(Map<String, Object> map) {
        // Each entry becomes a tag holding the value's string form, in keySet order, e.g. {a=1}
        // gives "<request><a>1</a></request>". An empty map returns null rather than an empty
        // request.
        if (!map.isEmpty()) {
            StringBuilder sb = new StringBuilder("<request>");
            Set<String> list = map.keySet();
            for (Object object : list) {
                sb.append("<" + object + ">" + map.get(object) + "</" + object + ">");
            }
            sb.append("</request>");
            return sb.toString();
        }
        return null;
    }


}
