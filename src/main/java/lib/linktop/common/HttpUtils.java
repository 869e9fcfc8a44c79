/*
 * Keeps one lazily built CSSApi client behind a single shared instance and maps each app operation
 * onto one of its calls. These are account, dev, resource or control requests, each with a fixed
 * action string and a HashMap of parameters, plus file upload, download and long-connection calls.
 * init must run before any request, because it supplies the Application, app key and secret and
 * binds SPUtil, all used when the client is created. The client comes either from setUserInfo with
 * explicit credentials or from credentials stored through SPUtil. nullCssApi drops the client so
 * that the next request rebuilds it.
 */
package lib.linktop.common;

import android.app.Application;
import android.text.TextUtils;

import com.linktop.API.CSSApi;
import com.linktop.API.CSSResult;
import com.linktop.account.AccountConfig;
import com.linktop.requestParam.DownloadParam;
import com.linktop.requestParam.UploadParam;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public final class HttpUtils {

    /**
     * Passed as true to every CSSApi this class constructs.
     */
    public final boolean mIs3rd = true;

    /*控制接口参数*/
    private static final String DEVICE_TYPE = "pt30";
    /**
     * Action names sent to the server. The dev and account calls take only the action and a map,
     * while resource and control calls also receive DEVICE_TYPE and a device id.
     */
    private static final String INFO = "info";
    private static final String UNBIND = "unbind";
    private static final String BIND = "bind";
    private static final String BIND_ID = "bind_pid";
    private static final String BIND_PUSH = "bind_push_2";
    private static final String UNBIND_PUSH = "unbind_push";
    private static final String MEMBERS = "members";
    private static final String AUTHORIZE_LIST = "authorize_list";
    private static final String AUTHORIZE_PASS = "authorize_pass";
    private static final String MY_AUTHORIZED = "my_authorized";
    private static final String MY_UNLINK_AUTHORIZE = "my_unlink_authorize";
    private static final String TALK_TO_WATCH = "hello_lt";
    private static final String DEV_LIST = "list";
    private static final String ALIAS = "alias";
    private static final String PWD_LOST = "pwd_lost";
    private static final String PWD_NEW = "pwd_new";
    private static final String FOLLOW_REQ = "follow_req";
    private static final String CHECK_FOLLOW_VAL_CODE = "check_follow_val_code";
    private static final String TIME_FORMAT = "time_format";
    private static final String QR_VIEW = "qr_review";
    private static final String STAT_STEP = "stat_steps";
    private static final String STAT_STEPS_WITH_DATE = "stat_steps_with_date";
    private static final String UPDATE_ZONE = "update_zone";
    private static final String REC_MNF_MULTI = "rec_mnf_multi";
    private static final String CUS_WL_MULTI = "cus_wl_multi";
    private static final String PROFILE = "profile";
    private static final String INVITE = "invite";
    private static final String CMD_MODE = "cmd_mode";
    private static final String SET_LANG = "set_lang";
    private static final String BIG_FILE_RANGE = "bigfile_range";
    private static final String FILE_TK_MULTI = "filetk_multi";
    private static final String ACTIVE_REVIEW = "active_review";

    /**
     * Filled by init from AccountConfig and handed to each new CSSApi; they stay null if init was
     * never called.
     */
    private String mAppKey;
    private String mAppSecret;
    private Application mApp;
    /**
     * The shared client: null until setUserInfo or checkCSSApi creates it, and set back to null by
     * nullCssApi.
     */
    private CSSApi mCssApi;

    private HttpUtils() {
    }

    /**
     * Must run before checkCSSApi or setUserInfo, since both pass mApp, mAppKey and mAppSecret to
     * the CSSApi constructor.
     */
    public synchronized void init(Application app) {
        mApp = app;
        AccountConfig config = AccountConfig.getInstance(mApp);
        mAppKey = config.getAppkey();
        mAppSecret = config.getAppSecret();
        // SPUtil is bound to the Application here, before checkCSSApi reads stored values from it.
        SPUtil.bind(mApp);
    }

    private static HttpUtils mInstance = null;

    /**
     * Creates the single instance on the first call; every later call returns that same object.
     */
    public static synchronized HttpUtils getInstance() {
        if (mInstance == null) {
            synchronized (HttpUtils.class) {
                if (mInstance == null) {
                    mInstance = new HttpUtils();
                }
            }
        }
        return mInstance;
    }

    /**
     * Always builds a new client from the given account and password, replacing any current one,
     * then requests a token with it. Later requests reuse this client until nullCssApi runs.
     */
    public synchronized CSSResult<Integer, String> setUserInfo(String acc, String psw) {
        mCssApi = new CSSApi(mApp, mAppKey, mAppSecret, mIs3rd, acc, psw);
        return mCssApi.account("token", null, true);
    }

    /**
     * Returns the current client, creating it only when none exists, from the login token, mobile
     * and password stored through SPUtil; missing values default to empty strings.
     */
    private synchronized CSSApi checkCSSApi() {
        if (null == mCssApi) {
            String acc = SPUtil.getString(SPUtil.LOGIN_TK, "");
            String mobile = SPUtil.getString(SPUtil.MOBILE, "");
            // The password key is SPUtil.PSW followed by the stored mobile, so each mobile has its
            // own entry; with no mobile stored, the key is SPUtil.PSW alone.
            String psw = SPUtil.getString(SPUtil.PSW + mobile, "");
            mCssApi = new CSSApi(mApp, mAppKey, mAppSecret, mIs3rd, acc, psw);
        }
        return mCssApi;
    }

    /**
     * Same token request as setUserInfo, but made on the existing or lazily built client rather
     * than on new credentials.
     */
    public synchronized CSSResult<Integer, String> getToken() {
        return checkCSSApi().account("token", null, true);
    }

    /**
     * 更新白名单
     * 目的：APP通知手表更新了白名单
     *
     * @param devId APP的pid
     * @return 0号：http_code 1号：对服务器请求的结果信息
     */
    public synchronized CSSResult<Integer, String> updateWhiteList(String devId) {
        HashMap<String, String> updateZone = new HashMap<>();
        // The only parameter is fn set to whitelist, sent as an update_zone control to the given
        // device.
        updateZone.put("fn", "whitelist");
        return checkCSSApi().control(DEVICE_TYPE, devId, UPDATE_ZONE, updateZone, true);
    }

    /**
     * 批量编辑白名单
     *
     * @param pid    设备id
     * @param params 编辑家庭（数组）
     *               logo         [1-4]
     *               type         1
     *               img          URI
     *               version      版本号
     *               familyname   用户名字(服务器不存储中文 客户端需要编码 utf-8+URIComponent )
     *               call         语音文件名字(或"de")
     *               tel          电话号码
     */
    public synchronized CSSResult<Integer, String> editWhiteListMulti(String pid, String params) {

        HashMap<String, String> whiteListDict = new HashMap<>();

        // params is passed through as one string, so any encoding of its fields is up to the
        // caller.
        whiteListDict.put("params", params);

        return checkCSSApi().control(DEVICE_TYPE, pid, CUS_WL_MULTI, whiteListDict, true);
    }

    /**
     * 手机APP获取家庭成员
     * 目的： 查看白名单列表
     *
     * @param pid
     * @return
     */
    public synchronized CSSResult<Integer, String> getFamilyMember(String pid) {
        HashMap<String, String> dict = new HashMap<>();
        // This dev call names the device under key id, whereas several calls below use pid.
        dict.put("id", pid);
        return checkCSSApi().dev(MEMBERS, dict, true);
    }

    /**
     * 手机APP获取手表的亲密好友请求列表
     * 目的： 查看亲密好友请求列表
     *
     * @param pid 手表pid
     * @return 0号： http_code 1号： 对服务器请求的信息
     */
    public synchronized CSSResult<Integer, String> getAuthorizeMember(String pid) {
        // Resource calls with no extra fields pass null rather than an empty map.
        return checkCSSApi().resource(DEVICE_TYPE, pid, AUTHORIZE_LIST, null, true);
    }

    /**
     * 查询亲密好友那些手表在关注自己
     * 目的： 查看亲密好友关注自己的手表的状态： 关注中/已拒绝/等待被邀请人同意
     *
     * @return
     */
    public synchronized CSSResult<Integer, String> getMyAuthorized() {
        HashMap<String, String> dict = new HashMap<>();
        // An empty map is passed here, whereas getDevList passes null.
        return checkCSSApi().dev(MY_AUTHORIZED, dict, true);
    }

    /**
     * 取消关注
     * 目的： 解除自己关注某个手表
     *
     * @param pid    对方已同意关注的设备id
     * @param params 姓名(如果自己有设置过昵称)
     * @return 0号：http_code 1号：对服务器请求时返回的信息
     */
    public synchronized CSSResult<Integer, String> myUnlinkAuthorized(String pid, String params) {
        HashMap<String, String> dict = new HashMap<>();
        dict.put("pid", pid);
        dict.put("params", params);
        return checkCSSApi().dev(MY_UNLINK_AUTHORIZE, dict, true);
    }

    /**
     * 同意/拒绝 亲密好友申请
     * 目的： 同意/拒绝 (绑定手表) 亲密好友申请
     *
     * @param pid    被申请人
     * @param params 是对象数组, 手表申请对象包含手表接口"手表"中"所有"信息.{CMD[0]:{Pid:"PT3020160829001",IMEI:"PT3040160829001",Version:"1.0.11",SN:"PT30AOKABUI",Alias:"张三",Photo:"http...",Time:"12312323"},CMD[1],CMD[2]...}
     * @return 0号： https_code 1号： 对服务器请求的信息
     */
    public synchronized CSSResult<Integer, String> editAuthorizeMember(String pid, String params) {
        HashMap<String, String> dict = new HashMap<>();
        dict.put("pid", pid);
        dict.put("params", params);
        return checkCSSApi().dev(AUTHORIZE_PASS, dict, true);
    }

    /**
     * 手机APP获取手表信息
     * 目的： 拉取手表信息
     *
     * @param pid 手表id
     * @return 0号：http_code 1号：请求结果
     */
    public synchronized CSSResult<Integer, String> getDeviceInfo(String pid) {
        // info here and stat_steps below are the same resource call with null fields, differing
        // only in the action name.
        return checkCSSApi().resource(DEVICE_TYPE, pid, INFO, null, true);
    }

    /**
     * 手机APP获取手表的步数和卡路里
     *
     * @param pid 需要查询信息的手表id
     * @return 0号：http_code 1号：操作结果 {"C":10,"S":27}
     */
    public synchronized CSSResult<Integer, String> getStepState(String pid) {
        return checkCSSApi().resource(DEVICE_TYPE, pid, STAT_STEP, null, true);
    }

    /**
     * 获取53周运动数据
     * 目的： 拉取当前日期的数据,只会获取当前年的
     *
     * @param pid         手表id
     * @param currentDate 当前yyyyMMdd 日期(eg：20160930) 如果当前是 2017年,只会拉取2017年的的所有53周内的运动数据
     * @return 0号：http_code 1号：{"SDay":"20170101","TStep":20,"D":[{"W":1,"Step":10,s
     * "Details":"1,1,2,3,1,2,......."，"DetailsData":"-20,-90,20,30,....."},{},]}
     */
    public synchronized CSSResult<Integer, String> getStepStateNew(String pid, String currentDate) {
        HashMap<String, String> dict = new HashMap<>();
        // d carries the date string exactly as given, e.g. 20160930; no format check is made here.
        dict.put("d", currentDate);
        return checkCSSApi().resource(DEVICE_TYPE, pid, STAT_STEPS_WITH_DATE, dict, true);
    }

    public synchronized CSSResult<Integer, Boolean> syncToServer(String pid, String fileName, String fileType,
                                                                 byte[] datas, int encrypFlag) {
        // Passes the bytes and encryption flag through unchanged; the Boolean half of the result
        // comes straight from CSSApi.
        return checkCSSApi().syncToServer(DEVICE_TYPE, pid, fileName, fileType,
                datas, encrypFlag, true);
    }

    /**
     * @param pid      要下载文件的设备。（一般为手机）
     * @param fileName 保存的文件名，为md5值，然后获取文件扩展名（eg:如.avi,.jpg,.pdf）
     * @param tk       下载时需要的验证token，上传成功会回调这个参数。
     * @return 0号：http_code 1号：文件byte
     */
    public synchronized CSSResult<Integer, byte[]> syncFromServer(String pid, String fileName, byte[] tk,
                                                                  int encrypFlag) {
        return checkCSSApi().syncFromServer(DEVICE_TYPE, pid, fileName, tk, encrypFlag, true);
    }

    /**
     * 推送相关的信息
     *
     * @param ver
     * @param args
     * @return
     */
    public synchronized CSSResult<Integer, String> sendPushPara(String pid, String ver, String args) {

        HashMap<String, String> dict = new HashMap<>();

        // os is fixed to and. pid is added only when non-empty, so an empty or null pid sends the
        // push binding without a device.
        dict.put("os", "and");
        dict.put("ver", ver);
        dict.put("args", args);

        if (!TextUtils.isEmpty(pid)) {
            dict.put("pid", pid);
        }

        return checkCSSApi().account(BIND_PUSH, dict, true);
    }

    /**
     * 解绑定推送
     */
    public synchronized CSSResult<Integer, String> unbindPush(String pid) {
        // dict stays null when pid is empty, so account receives null parameters rather than an
        // empty map.
        HashMap<String, String> dict = null;

        if (!TextUtils.isEmpty(pid)) {
            dict = new HashMap<>();
            dict.put("pid", pid);
        }

        return checkCSSApi().account(UNBIND_PUSH, dict, true);
    }

    /**
     * 手机绑定手表，使用二维码使用方式1
     *
     * @param params params[0]：二维码id
     *               params[0]：手表id pid
     *               params[1]：手表识别码 ak
     */
    public synchronized CSSResult<Integer, String> bindDev(String... params) {
        HashMap<String, String> dict = new HashMap<>();
        // Needs at least one argument. A single argument is treated as a scanned code and sent
        // with action bind. Two or more arguments send pid and ak with bind_pid, and any arguments
        // past the second are ignored.
        final int length = params.length;

        if (length == 1) {
            dict.put("code", params[0]);
        } else {
            dict.put("pid", params[0]);
            dict.put("ak", params[1]);
        }

        return checkCSSApi().dev((length == 1 ? BIND : BIND_ID), dict, true);
    }

    /**
     * 设置手表昵称
     *
     * @param pid 需要查询信息的手表id
     * @return 0号：http_code 1号：操作结果 信息可能是string类型的
     */
    public synchronized CSSResult<Integer, String> setAlias(String pid, String alias) {
        HashMap<String, String> dict = new HashMap<>();

        dict.put("id", pid);
        dict.put("alias", alias);
        return checkCSSApi().dev(ALIAS, dict, true);
    }

    /**
     * 手机解绑定手表
     *
     * @param pid, 要解绑的手表id
     * @return 0号：http_code 1号：对服务器请求的信息，string类型
     */
    public CSSResult<Integer, String> unbindDev(String pid) {
        // From here on the methods are not synchronized themselves; only checkCSSApi takes the
        // instance lock.
        HashMap<String, String> dict = new HashMap<>();

        dict.put("id", pid);

        return checkCSSApi().dev(UNBIND, dict, true);
    }

    /**
     * 手机APP获取手表列表
     *
     * @return
     */
    public CSSResult<Integer, String> getDevList() {
        // The device list is a dev call with null parameters and no device id.
        return checkCSSApi().dev(DEV_LIST, null, true);
    }

    /**
     * 手机APP下载文件
     *
     * @param devId   设备id
     * @param receipt 下载凭证
     * @param fn      需要下载的文件名字,可以是多项合一,下载返回的是byte
     * @param share   共享标识
     * @return byte 最后再抛给上一层
     */
    public byte[] downloadFile(String devId, String receipt, String fn, String share) {
        // Passes DEVICE_TYPE with the given id, receipt, file name and share flag, and returns the
        // bytes CSSApi gives back.
        return checkCSSApi().downloadFile(DEVICE_TYPE, devId, receipt, fn, share);
    }

    public byte[] download(DownloadParam downloadParam) {
        // Overwrites devType on the caller's DownloadParam before handing it on, so the caller's
        // object is changed.
        downloadParam.devType = DEVICE_TYPE;
        return checkCSSApi().download(downloadParam);
    }

    /**
     * 下载文件集合,此方法不会判断，下载文件是几个，具体请注意应用端来分割。
     *
     * @param params 下载的文件集合
     * @return 文件实体
     */
    public byte[] downloadMultiFile(String params) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("params", params);
        // The params string is wrapped under the single key params; splitting the returned bytes
        // into separate files is left to the caller.
        return checkCSSApi().downloadMultiFile(hashMap);
    }

    /**
     * 获取下载文件的token 和 ak
     *
     * @param list 下载传递的参数
     * @return
     */
    public JSONObject downloadMultiTk(List<DownloadParam> list) {
        // The DownloadParam list goes to CSSApi as it is; unlike download, devType is not set on
        // its elements here.
        return checkCSSApi().downloadMultiFileTK(list);
    }

    /**
     * 手机APP上传文件。【二进制文件，语音文件，图片都直接File.getByte()】
     *
     * @param devId 设备id
     * @param fn    文件名字
     * @param share 共享标识
     * @param data  上传文件|音频文件|图片文件|log日志|配置文件byte数据。
     * @return 上传结果
     */
    public String[] uploadFile(String devId, String fn, String share, byte[] data) {
        return checkCSSApi().uploadFile(DEVICE_TYPE, devId, fn, share, data);
    }

    public String[] upload(UploadParam uploadParam, byte[] data) {
        // As in download, the caller's UploadParam gets devType set to DEVICE_TYPE.
        uploadParam.devType = DEVICE_TYPE;
        return checkCSSApi().upload(uploadParam, data);
    }

    /**
     * 获取服务器的手表文件列表
     * 获取服务器指定手表端的文件列表
     *
     * @param params [{ "Fn": "file1","T":{"Start":123231239598,"End":523231239598},
     *               "U":"log"},{"Fn": "file2","T":{"Start":123231241111,"End":423231239751},"U":"record"}]
     * @return
     */
    public CSSResult<Integer, String> getRecordFileInfo(String pid, String params) {
        HashMap<String, String> map = new HashMap<>();
        map.put("params", params);
        return checkCSSApi().resource(DEVICE_TYPE, pid, REC_MNF_MULTI, map, true);
    }

    /**
     * 婴儿模式下的APP与手表交互
     * APP对手表发送文字信息
     *
     * @param pid 手表id
     * @param txt 文字信息
     * @return
     */
    public CSSResult<Integer, String> babyInteraction(String pid, String txt) {
        HashMap<String, String> txtMsg = new HashMap<>();
        // The text goes under txt as a hello_lt control to the device.
        txtMsg.put("txt", txt);
        return checkCSSApi().control(DEVICE_TYPE, pid, TALK_TO_WATCH, txtMsg, true);
    }

    /**
     * 目的： 【关注√】
     *
     * @param params 被关注的手表id
     * @return 0号：http_code 1号：发送给服务器结果，string类型
     */
    public CSSResult<Integer, String> follow_req(String... params) {

        HashMap<String, String> dict = new HashMap<>();
        // Same argument rule as bindDev: one argument sends code, and two send pid and ak. Unlike
        // bindDev, the action is follow_req in both cases.
        if (params.length == 1) {
            dict.put("code", params[0]);
        } else {
            dict.put("pid", params[0]);
            dict.put("ak", params[1]);
        }
        return checkCSSApi().dev(FOLLOW_REQ, dict, true);
    }

    /**
     * 手机APP获取手表的二维码
     * 目的： 获取设备二维码
     *
     * @param pid 设备id
     * @return 0号： http_code 1号：对服务器请求结果，string类型
     */
    public CSSResult<Integer, String> qrView(String pid) {
        HashMap<String, String> dict = new HashMap<>();
        // The device is named under id here, not pid, for the qr_review action.
        dict.put("id", pid);
        return checkCSSApi().dev(QR_VIEW, dict, true);
    }

    /**
     * 检查关注验证码
     *
     * @param pid     手表id
     * @param account 账号
     * @param val     验证码
     * @return 0号：http_code 1号：发送给服务器结果，string类型
     */
    public CSSResult<Integer, String> check_val_code(String pid, String account, String val) {
        HashMap<String, String> followDict = new HashMap<>();
        followDict.put("id", pid);
        followDict.put("account", account);
        followDict.put("val", val);
        return checkCSSApi().dev(CHECK_FOLLOW_VAL_CODE, followDict, true);
    }

    /**
     * 申请新密码
     * 目的： 申请新密码
     *
     * @return 0号： https_code 1号： 对服务器请求结果，string类型
     */
    public CSSResult<Integer, String> applyNewPwd() {
        return checkCSSApi().account(PWD_LOST, null, true);
    }

    /**
     * 重置密码
     * 目的： 重置密码
     *
     * @param val 验证码
     * @param pwd 新密码
     * @return 0号： https_code 1号： 对服务器请求结果，string类型
     */
    public CSSResult<Integer, String> resetPsw(String tokenId, String val, String pwd) {
        HashMap<String, String> dict = new HashMap<>();
        dict.put("val", val);
        dict.put("pwd", pwd);
        return checkCSSApi().account(PWD_NEW, dict, true);
    }

    /**
     * 设置手表时间格式12/24小时
     * 设置手表端的时间格式
     *
     * @param pid 手表id
     * @param f   时间格式
     *            1：24小时制
     *            2：12小时制
     * @return
     */
    public CSSResult<Integer, String> setTimeFormat(String pid, String f) {
        HashMap<String, String> dict = new HashMap<>();
        dict.put("f", f);
        return checkCSSApi().control(DEVICE_TYPE, pid, TIME_FORMAT, dict, true);
    }

    /**
     * 置空mCssApi
     */
    public synchronized void nullCssApi() {
        // Calls CSSApi.clearCache with the Application, then drops the client so that checkCSSApi
        // rebuilds it from SPUtil values on the next request.
        CSSApi.clearCache(mApp);
        mCssApi = null;
    }

    /**
     * 判断cssapi是否为空
     *
     * @return
     */
    public boolean isCSSApiIsNull() {
        // True before setUserInfo or the first request creates a client, and true again after
        // nullCssApi.
        return (null == mCssApi);
    }


    /**
     * 获取成员简介
     *
     * @param mPidParams PID的集合 {"Pid":"PT3019031528296"}
     * @return
     */
    public CSSResult<Integer, String> getProfile(String mPidParams) {
        HashMap<String, String> dict = new HashMap<>();
        dict.put("params", mPidParams);
        return checkCSSApi().dev(PROFILE, dict, true);
    }

    /**
     * @param pid    手表id
     * @param action ADD=》添加新手表;DEL=》删除手表，邀请列表中的成员不能移除;SWITCH=》切换为其他手表
     * @param no     ADD语音拨号;DEL手机号
     * @return
     */
    public CSSResult<Integer, String> invitation(String pid, String action, String no) {
        HashMap<String, String> dict = new HashMap<>();
        // HashMap accepts null values, so a null argument stays in the map as a null entry.
        dict.put("action", action);
        dict.put("pid", pid);
        dict.put("no", no);
        return checkCSSApi().dev(INVITE, dict, true);
    }

    /**
     * 手机构建手表进入PT-559模式
     *
     * @param deviceID
     * @param mode
     *            5 普通模式
     *            10 PT-559模式
     * @param probeId
     * @return
     */
    public CSSResult<Integer, String> setNorSMode(String deviceID, int mode, int probeId) {
        HashMap<String, String> dict = new HashMap<>();
        dict.put("id", deviceID);
        // The ints are sent as decimal strings, e.g. mode 10 and probe 3 become "10" and "3".
        dict.put("mode", mode + "");
        dict.put("probe", probeId + "");
        return checkCSSApi().dev(CMD_MODE, dict, true);
    }

    /**
     * @return false when opening the long connection failed with an IOException
     */
    public boolean initLongConn() {
        // Any IOException from opening the long connection is printed and reported as false rather
        // than thrown.
        try {
            checkCSSApi().initLongConnection(0);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void stopTCP() {
        // An IOException from closing the long connection is only printed, so the command and file
        // sockets below are still closed.
        try {
            checkCSSApi().closeLongConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Each call goes through checkCSSApi, so if no client exists, one is built from stored
        // credentials only to be closed.
        checkCSSApi().closeCmdSocket();
        checkCSSApi().closeFileSocket();
    }

    /**
     * 002查询范围内大文件
     * 016查询下载大文件的token
     *
     * @param pid
     * @param target 002    待查询关键字,暂时为空。
     * @param begin  002或016    开始时间
     * @param end    002或016    结果时间
     * @param usage  002或016    ok
     * @return
     */
    public CSSResult<Integer, String> rangeBigFile(String pid, String target, String begin, String end, String usage) {
        // All four values go into the map as given, so an empty target is still included as a
        // field.
        HashMap<String, String> dict = new HashMap<>();
        dict.put("target", target);
        dict.put("begin", begin);
        dict.put("end", end);
        dict.put("usage", usage);
        return checkCSSApi().resource(DEVICE_TYPE, pid, BIG_FILE_RANGE, dict, true);
    }

    /**
     * 16查询下载大文件的token
     *
     * @param pid
     * @param params
     * @return
     */
    public CSSResult<Integer, String> getMultiToken(String pid, String params) {
        HashMap<String, String> dict = new HashMap<>();
        // Same resource form as rangeBigFile, but with one params string for filetk_multi.
        dict.put("params", params);
        return checkCSSApi().resource(DEVICE_TYPE, pid, FILE_TK_MULTI, dict, true);
    }

    /**
     * 设置推送语言
     *
     * @param pid
     * @param language
     * @return
     */
    public CSSResult<Integer, String> setPushLanguage(String pid, String language) {
        // Two codes are renamed before sending: zh becomes chs and vi becomes vn. Any other value,
        // including null, passes through unchanged.
        if ("zh".equals(language)) {
            language = "chs";
        } else if ("vi".equals(language)) {
            language = "vn";
        }
        HashMap<String, String> dict = new HashMap<>();
        // typ and is_all are always the fixed strings 1 and 0.
        dict.put("typ", "1");
        dict.put("pid", pid);
        dict.put("lang", language);
        dict.put("is_all", "0");
        return checkCSSApi().dev(SET_LANG, dict, true);
    }

    /**
     * 查询绑定的手表是否可用
     *
     * @param pid
     * @return
     */
    public CSSResult<Integer, String> getActiveReview(String pid) {
        HashMap<String, String> dict = new HashMap<>();
        dict.put("pid", pid);
        // Uses key pid, while getFamilyMember and qrView send the device under id.
        return checkCSSApi().dev(ACTIVE_REVIEW, dict, true);
    }
}
