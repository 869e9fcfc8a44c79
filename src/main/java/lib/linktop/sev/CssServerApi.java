/*
 * Wraps the platform's account and device HTTP calls. Registration, verification codes and
 * password reset go through an AccountInlet, and their results arrive on the listener given to the
 * constructor. Every other call is a static method returning an Observable that runs a blocking
 * HttpUtils request on a new thread and delivers the result on the Android main thread. Every
 * account string is the prefix set by init, then the mobile number, then a fixed suffix, so until
 * init runs the prefix is empty. login stores the mobile, token and password through SPUtil, and
 * logout clears the token and the password.
 */
package lib.linktop.sev;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.linktop.API.CSSApi;
import com.linktop.API.CSSLog;
import com.linktop.API.CSSResult;
import com.linktop.account.AccountInlet;
import com.linktop.intf.OnAccountResultListener;
import com.linktop.oauth.MiscUtil;
import com.linktop_dev.Tools.CssSocketLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import lib.linktop.common.HttpUtils;
import lib.linktop.common.LogU;
import lib.linktop.common.MemberComparator;
import lib.linktop.common.ResultPair;
import lib.linktop.common.SPUtil;
import lib.linktop.obj.Device;
import lib.linktop.obj.Member;
import lib.linktop.obj.MemberType;
import lib.linktop.obj.PushType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 主人博士 v2.0 的平台相关接口
 */
public class CssServerApi {

    /**
     * Set in the constructor and used by every instance method. Results of its calls reach the
     * listener registered there, not a return value.
     */
    private AccountInlet mAccountInlet;
    /**
     * Static and mutable. init overwrites it, and every instance and static method that builds an
     * account reads it.
     */
    private static String ACC_PREFIX = "";
    private static final String ACC_SUFFIX = "@accounts.example";



    /**
     * Touches the HttpUtils singleton first, then builds the AccountInlet and routes all its
     * results to the given listener.
     */
    public CssServerApi(Context context, OnAccountResultListener listener){
        HttpUtils.getInstance();
        mAccountInlet = new AccountInlet(context, true);
        mAccountInlet.setOnAccountResultListener(listener);
    }

    /**
     * Builds the full number as countryCode + mobileNo and wraps it into the account. Type 0
     * requests a password-reset code and type 1 a registration code. Any other type throws
     * IllegalStateException before anything is sent.
     */
    private void requestVerificationCode(int type, String countryCode, String mobileNo) {
        final String completeMobileNo = countryCode + mobileNo;
        final String acc = ACC_PREFIX + completeMobileNo + ACC_SUFFIX;

        switch (type) {
            case 0:
                mAccountInlet.reqLosePwd(acc);
                break;

            case 1:
                // Registration also passes the bare full number alongside the account.
                mAccountInlet.requestRegisterCode(acc, completeMobileNo, "");
                break;

            default:
                throw new IllegalStateException("error type");

        }
    }

    /**
     * 请求验证码
     * @param type 0：重置密码 ，1： 注册  （代码会将号码 加上 前缀）
     * @param mobileNo 不含国家代码的手机号
     */
    public void requestVerificationCode(int type, @NonNull String mobileNo) {
        // The country code is empty, so the number is used exactly as given and only the prefix
        // and suffix are added.
        requestVerificationCode(type, "", mobileNo);
    }

    /**
     * Does nothing if no AccountInlet exists. No country code is added here, and the answer
     * arrives on the constructor's listener.
     */
    public void checkIsRegister(@NonNull final String mobileNo){
        if (mAccountInlet == null) return;
        final String acc = ACC_PREFIX + mobileNo + ACC_SUFFIX;
        mAccountInlet.checkIsRegister(acc, mobileNo, "");
    }

    /**
     * Uses the same account format as registration and is skipped silently when no AccountInlet
     * exists.
     */
    private void resetPassword(String countryCode, String mobileNo, String valCode, String newPsw){
        if (mAccountInlet != null) {
            final String acc = ACC_PREFIX + countryCode + mobileNo + ACC_SUFFIX;
            mAccountInlet.resetPwd(acc, valCode, newPsw);
        }
    }

    public void resetPassword(String mobileNo, String valCode, String newPsw){
        resetPassword("", mobileNo, valCode, newPsw);
    }


    /**
     * Sends the code and password for the built account. The outcome is delivered only through the
     * listener.
     */
    private void register(String countryCode, String mobileNo, String valCode, String psw){
        if (mAccountInlet != null) {
            final String acc = ACC_PREFIX + countryCode + mobileNo + ACC_SUFFIX;
            mAccountInlet.register(acc, valCode, psw);
        }
    }

    public void register(@NonNull String mobileNo, @NonNull String valCode, @NonNull String psw) {
        register("", mobileNo, valCode, psw);
    }


    /**
     * 初始化 SDK
     * @param accPrefix 帐户名前缀 （用户输入的手机号码将会添加到前缀之后再发送至服务器）
     */
    public static void init(@NonNull Application app, @NonNull String accPrefix, boolean isDebug) {
        // Each call replaces the prefix for all later account strings, across every instance and
        // every static method.
        ACC_PREFIX = accPrefix;
        // Initialises the shared HttpUtils with the application.
        HttpUtils.getInstance().init(app);
        // 调试打印日志
        LogU.DEBUG = isDebug;
        // One isDebug flag sets the debug switch of all three log helpers.
        CssSocketLog.DEBUG = isDebug;
        CSSLog.DEBUG = isDebug;
    }



    //----------------------   以下为对主人博士接口的对接 ---------------------------------






    //------------------------------------ 平台帐户 ------------------------------------


    public static Observable<Boolean> checkHostPorts(@NonNull final Context context) {
        // Runs CSSApi.checkHostports with false as its second argument off the main thread, emits
        // its Boolean once and completes.
        return observableCreate(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                subscriber.onNext(CSSApi.checkHostports(context, false));
                subscriber.onCompleted();
            }
        });
    }

    /**
     * 登录
     * @param mobileNo 手机号，不含国家代码
     * @param psw 密码
     * @return ResultPair<token>
     */
    public static Observable<ResultPair<String>> login(@NonNull final String mobileNo, @NonNull final String psw) {
        // Emits a pair of HTTP status and token. A 200 response yields the parsed token, and any
        // other status yields an empty token rather than an error.
        return observableCreate(new Observable.OnSubscribe<ResultPair<String>>() {
            @Override
            public void call(Subscriber<? super ResultPair<String>> subscriber) {
                // Clears the previous session first, so a failed attempt still leaves the user
                // logged out.
                logout();
                final String account = ACC_PREFIX + mobileNo + ACC_SUFFIX;
                CSSResult<Integer, String> result = HttpUtils.getInstance().setUserInfo(account, psw);
                int status = result.getStatus();
                if (status == 200) {                           // 登录成功
                    try {
                        // optString returns "" when "token" is missing, so a 200 can store an
                        // empty token; isLogin would then report false.
                        final JSONObject object = new JSONObject(result.getResp());
                        final String token = object.optString("token");

                        // 储存登录凭证
                        SPUtil.commitString(SPUtil.MOBILE, mobileNo);
                        SPUtil.commitString(SPUtil.LOGIN_TK, token);
                        // The password key is the PSW key followed by the mobile number, and
                        // logout rebuilds that same key from the stored MOBILE value.
                        SPUtil.commitString(SPUtil.PSW + mobileNo, psw);
                        subscriber.onNext(ResultPair.create(status, token));

                    } catch (JSONException e) {
                        subscriber.onError(e);
                    }
                } else {
                    // A rejected login, e.g. status 401, emits (401, "") and still completes
                    // normally.
                    subscriber.onNext(ResultPair.create(status, ""));
                }
                subscriber.onCompleted();
            }
        });
    }

    /** 获取登录状态，如果没有登录，则返回 false
     */
    public static boolean isLogin() {
        // Logged in means the stored token is non-empty. logout writes "" rather than removing the
        // key, and that reads back as logged out.
        String loginTk = SPUtil.getString(SPUtil.LOGIN_TK, "");
        return !TextUtils.isEmpty(loginTk);
    }

    /**
     * Blanks the token and removes the password stored for the last saved mobile. MOBILE itself
     * stays, so the key lookup still finds the right password entry.
     */
    public static void logout() {
        SPUtil.commitString(SPUtil.LOGIN_TK, "");
        SPUtil.removeKey(SPUtil.PSW + SPUtil.getString(SPUtil.MOBILE, ""));

        // 置空 指令标记
        HttpUtils.getInstance().nullCssApi();
    }

    //----------------------------------- Push 相关 ---------------------------------

    public static Observable<Integer> registerPush(@Nullable final String devId,
                                                   @NonNull final PushType type,
                                                   @NonNull final String... args) {
        // Emits the registration status, with 401 reported as 402. The provider name goes first
        // and each extra argument follows after a comma. For example, XM_PUSH with "a" and "b"
        // sends "xiaomi,a,b"; with no args it sends just "xiaomi".
        return observableCreate(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                final String pushTypeName = type.name;
                // Device description sent with the registration: brand, model and Android release,
                // separated by spaces.
                final String  ver = Build.BRAND + " " +Build.MODEL + " " + Build.VERSION.RELEASE;

                StringBuilder argBuilder = new StringBuilder();
                for (final String value: args) {
                    argBuilder.append(",").append(value);
                }
                String argsStr = pushTypeName + argBuilder.toString();

                // devId may be null and is handed on unchanged.
                final CSSResult<Integer, String> result = HttpUtils.getInstance()
                        .sendPushPara(devId, ver, argsStr);
                // A null result surfaces as NullPointerException on getStatus and is passed to
                // onError.
                try {
                    int status = result.getStatus();
                    // 401 按 402 上报
                    if (status == 401) status = status + 1;
                    // Callers therefore receive 402 for both 401 and 402 and never see 401 from
                    // this method.
                    subscriber.onNext(status);
                } catch (NullPointerException e) {
                    subscriber.onError(e);
                }
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Emits the raw status of the push unbind for the device, or routes a NullPointerException
     * from a null result to onError.
     */
    public static Observable<Integer> unregisterPush(final String devId) {
        return observableCreate(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                final CSSResult<Integer, String> result = HttpUtils.getInstance().unbindPush(devId);
                try {
                    int status = result.getStatus();
                    subscriber.onNext(status);
                } catch (NullPointerException e) {
                    subscriber.onError(e);
                }
                subscriber.onCompleted();
            }
        });
    }

    //------------------------------------- 设备管理相关 --------------------------------------------------------

    /**
     * 查询设备列表
     */
    public synchronized static Observable<ResultPair<List<Device>>> getDevList(){

        // Each element's "id" becomes devId, and "p" equal to 1 marks primary bind; a missing "p"
        // reads as 0, meaning not primary. The synchronized modifier only guards building the
        // Observable, because the request runs later, on subscription.
        return observableCreate(new Observable.OnSubscribe<ResultPair<List<Device>>>() {

            @Override
            public void call(Subscriber<? super ResultPair<List<Device>>> subscriber) {

                final CSSResult<Integer, String> result = HttpUtils.getInstance().getDevList();
                int status = result.getStatus();
                if (status == 200) {
                    try {
                        JSONArray jsonArr = new JSONArray(result.getResp());
                        int length = jsonArr.length();
                        List<Device> list = new ArrayList<>();
                        for (int i=0; i<length; ++i) {
                            JSONObject jsonObj = jsonArr.getJSONObject(i);
                            final int isPrimaryBind = jsonObj.optInt("p");
                            final String devId = jsonObj.optString("id");
                            list.add(new Device(devId, isPrimaryBind==1));
                        }
                        subscriber.onNext(ResultPair.create(status, list));

                    } catch (JSONException e) {
                        // 解析结果失败
                        e.printStackTrace();
                        // The original exception is printed and replaced by a generic Throwable
                        // naming this method.
                        subscriber.onError(new Throwable("JSONException by 'getDevList'"));

                    }
                } else {
                    // Non-200 statuses emit a null list, so subscribers need a null check before
                    // using the payload.
                    subscriber.onNext(ResultPair.<List<Device>>create(status, null));
                }
                subscriber.onCompleted();
            }
        });
    }

    /**
     * return ResultPair<ak, qr>
     */
    public synchronized static Observable<ResultPair<String[]>> getDevActiveInfo(@NonNull final String devId) {
        // On 200, emits a two-element array: index 0 from "ak" and index 1 from "qr". Each
        // defaults to "" when its key is absent.
        return observableCreate(new Observable.OnSubscribe<ResultPair<String[]>>() {
            @Override
            public void call(Subscriber<? super ResultPair<String[]>> subscriber) {
                final CSSResult<Integer, String> result = HttpUtils.getInstance().qrView(devId);

                int status = result.getStatus();
                if(status == 200) {
                    final String resp = result.getResp();
                    try {
                        final String[] info = new String[2];
                        JSONObject jsonObj = new JSONObject(resp);
                        info[0] = jsonObj.optString("ak", "");
                        info[1] = jsonObj.optString("qr", "");
                        subscriber.onNext(ResultPair.create(status, info));

                    } catch (JSONException e) {
                        subscriber.onError(e);
                    }
                } else {
                    // Non-200 statuses emit a null array with the status.
                    subscriber.onNext(ResultPair.<String[]> create(status, null));
                }
                subscriber.onCompleted();
            }
        });
    }

    /**
     * 绑定一台设备
     */
    public synchronized static Observable<ResultPair<Integer>> bindDev(@NonNull final String... params){
        // Passes params straight to HttpUtils.bindDev. On 200 it emits the body's "state", or 0
        // when that key is absent.
        return observableCreate(new Observable.OnSubscribe<ResultPair<Integer>>() {
            @Override
            public void call(Subscriber<? super ResultPair<Integer>> subscriber) {

                final CSSResult<Integer, String> result = HttpUtils.getInstance().bindDev(params);
                int status = result.getStatus();
                switch (status) {
                    case 200:
                        try {
                            final String resp = result.getResp();
                            JSONObject jsonObj = new JSONObject(resp);
                            int state = 0;
                            if (jsonObj.has("state")){
                                state = jsonObj.optInt("state");
                            }
                           subscriber.onNext(ResultPair.create(status, state));

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Parse failures go to onError as a generic Throwable tagged with this
                            // method's name.
                            subscriber.onError(new Throwable("JSONException by 'bindDev - 1'"));
                        }
                        break;
                    default:
                        // Any other status emits a null state with that status; as the last case
                        // it needs no break.
                        subscriber.onNext(ResultPair.<Integer>create(status, null));
                }

                subscriber.onCompleted();
            }
        });
    }

    /**
     * 关注设备，请求绑定
     * @return ResultPair<Pair<state, String[]>> ,其中 String[] 用户身份确认，当 state 为 0 时
     */
    public synchronized static Observable<ResultPair<ResultPair<String[]>>> followDevReq(@NonNull final String... params){
        // Emits a nested pair. The outer pair holds the HTTP status, and the inner pair holds the
        // body's state plus, only when state is 0, a three-element array of id, account and
        // mobile.
        return observableCreate(new Observable.OnSubscribe<ResultPair<ResultPair<String[]>>>() {
            @Override
            public void call(Subscriber<? super ResultPair<ResultPair<String[]>>> subscriber) {

                final CSSResult<Integer, String> result = HttpUtils.getInstance().follow_req(params);
                int status = result.getStatus();
                if (status == 200) {
                    String resp = result.getResp();
                    try {
                        JSONObject jsonObj = new JSONObject(resp);
                        // optInt gives 0 for a missing "state", so such a body is handled as state
                        // 0. Any of the three identity fields missing from the body comes back as
                        // "" because optString is used.
                        final int state = jsonObj.optInt("state");
                        String[] info = null;
                        if (state == 0) {
                            info = new String[3];
                            info[0] = jsonObj.optString("id");
                            info[1] = jsonObj.optString("account");
                            info[2] = jsonObj.optString("mobile");
                        }
                        subscriber.onNext(ResultPair.create(status, ResultPair.create(state, info)));
                    } catch (JSONException e) {
                        subscriber.onError(e);
                    }

                } else {
                    // A non-200 status still emits a non-null inner pair, but both its state and
                    // its array are null.
                    subscriber.onNext(ResultPair.<ResultPair<String[]>>create(status, ResultPair.<String[]>create(null, null)));
                }
                subscriber.onCompleted();
            }
        });
    }

    /**
     * 确认“身份验证”中输入的验证码
     * @param val 验证码
     */
    public synchronized static Observable<ResultPair<Integer>> followDevCheck(
            @NonNull final String[] params,
            @NonNull final String val){
        return observableCreate(new Observable.OnSubscribe<ResultPair<Integer>>() {
            @Override
            public void call(Subscriber<? super ResultPair<Integer>> subscriber) {

                // Only params[0] and params[1] are used. An array with fewer than two entries
                // throws ArrayIndexOutOfBoundsException here, on the worker thread.
                final CSSResult<Integer, String> result = HttpUtils.getInstance().check_val_code(params[0], params[1], val);
                int status = result.getStatus();
                if (status == 200) {
                    final String resp = result.getResp();
                    try {
                        JSONObject jsonObj = new JSONObject(resp);
                        int state = jsonObj.optInt("state");
                        // Only the body's state is emitted, and it is 0 when the key is missing.
                        subscriber.onNext(ResultPair.create(status, state));
                    } catch (JSONException e) {
                        subscriber.onError(e);
                    }

                } else {
                    subscriber.onNext(ResultPair.<Integer>create(status, null));
                }

                subscriber.onCompleted();
            }
        });
    }

    /**
     * 解绑定一台设备
     */
    public synchronized static Observable<ResultPair<Integer>> unbindDev(@NonNull final String devId) {
        // Emits the status with the body's state. An empty 200 body counts as state 0; only a
        // non-empty body is parsed.
        return observableCreate(new Observable.OnSubscribe<ResultPair<Integer>>() {

            @Override
            public void call(Subscriber<? super ResultPair<Integer>> subscriber) {

                final CSSResult<Integer, String> result = HttpUtils.getInstance().unbindDev(devId);
                int status = result.getStatus();
                if (status == 200) {
                    try {
                        final String resp = result.getResp();
                        int state = 0;
                        if (!TextUtils.isEmpty(resp)) {
                            final JSONObject jsonObj = new JSONObject(resp);
                            state = jsonObj.optInt("state");
                        }
                        subscriber.onNext(ResultPair.create(status, state));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        subscriber.onError(new Throwable("JSONException by 'unbindDev'"));
                    }
                } else {
                    // Non-200 statuses emit a null state.
                    subscriber.onNext(ResultPair.<Integer>create(status, null));
                }
                subscriber.onCompleted();
            }
        });
    }

    /**
     * 修改设备别名
     */
    public synchronized static Observable<ResultPair<Object>> setAlias(
            @NonNull final String devId,
            final String alias) {
        // The response body is only logged. Subscribers get the status with a null payload, so
        // success has to be judged from the status alone.
        return observableCreate(new Observable.OnSubscribe<ResultPair<Object>>() {

            @Override
            public void call(Subscriber<? super ResultPair<Object>> subscriber) {

                final CSSResult<Integer, String> result = HttpUtils.getInstance().setAlias(devId, alias);
                int status = result.getStatus();
                LogU.e("setAlias", "alias:" + alias + ", status:" + status + ",  resp:" + result.getResp());
                subscriber.onNext(ResultPair.<Object>create(status, null));
                subscriber.onCompleted();
            }
        });
    }

    /**
     * 列出家庭成员信息
     * @return ResultPair<List<Member>>
     */
    public synchronized static Observable<ResultPair<List<Member>>> getFamilyMemberList(
            @NonNull final String devId) {

        // On 200, parses the body into a sorted member list for the device; other statuses emit a
        // null list.
        return observableCreate(new Observable.OnSubscribe<ResultPair<List<Member>>>() {

            @Override
            public void call(Subscriber<? super ResultPair<List<Member>>> subscriber) {

                final CSSResult<Integer, String> result = HttpUtils.getInstance().getFamilyMember(devId);
                final int status = result.getStatus();
                if (status == 200){
                    final String json = result.getResp();
                    List<Member> list;
                    try {
                        // A malformed body raises JSONException, which goes to onError.
                        list = parseJson(json);
                        subscriber.onNext(ResultPair.create(status, list));
                    } catch (JSONException e) {
                        subscriber.onError(e);
                    }
                }
                else {
                    subscriber.onNext(ResultPair.<List<Member>>create(status, null));
                }
                subscriber.onCompleted();
            }

            /**
             * 解析成员列表信息 strToList
             *
             * @param json json
             */
            private List<Member> parseJson(String json) throws JSONException {
                List<Member> list = new ArrayList<>();
                JSONObject jsonObj = new JSONObject(json);
                String myAcc = jsonObj.optString("me");
                String primaryAcc = jsonObj.optString("primary");
                JSONObject jsonList = jsonObj.optJSONObject("list");                // 设备关注人列表
                JSONArray jsonArrInvite = jsonObj.optJSONArray("invitation");       // 设备邀请人

                Iterator<String> keysList = jsonList.keys();
                while (keysList.hasNext()) {
                    Member member = new Member();
                    member.devId = devId;
                    String account = keysList.next();
                    member.account = account;
                    member.nickname = jsonList.optString(account);
                    // memberId is derived from the account string by MiscUtil.getNumber.
                    member.memberId = MiscUtil.getNumber(account);

                    // 获取关注人类型： “仅自己”、“主绑定人”、“普通关注者”
                    if (myAcc.equals(account) && primaryAcc.equals(account)) {
                        member.memberType = MemberType.TYPE_ME_PRIMARY;
                    } else if (myAcc.equals(account)) {
                        member.memberType = MemberType.TYPE_ME;
                    } else if (primaryAcc.equals(account)) {
                        member.memberType = MemberType.TYPE_PRIMARY;
                    } else {
                        member.memberType = MemberType.TYPE_FOLLOW;
                    }
                    // 添加到列表
                    list.add(member);
                }

                // Invitees get only devId, memberId and type here; account and nickname are not
                // set for them.
                for (int i = 0; i < jsonArrInvite.length(); i++) {
                    String inviteNum = jsonArrInvite.getString(i);
                    Member member = new Member();
                    member.devId = devId;
                    // 设置邀请人ID
                    member.memberId = inviteNum;
                    // 设置类类型为 邀请人
                    member.memberType = MemberType.TYPE_INVITE;
                    // 添加到列表
                    list.add(member);
                }
                // 对所有集合成员进行排序
                Collections.sort(list, MemberComparator.create());
                // The list is already sorted by MemberComparator, so the key order of the JSON
                // object does not reach callers.
                return list;
            }
        });
    }


    // -------------------------------- Other private method -----------------------------------------------------------


    private synchronized static <T> Observable<T> observableCreate(Observable.OnSubscribe<T> f){
        // Each subscription runs f on a fresh thread and delivers every event on the Android main
        // thread. Nothing is sent until something subscribes, and each additional subscription
        // repeats the request.
        return Observable.unsafeCreate(f)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

}
