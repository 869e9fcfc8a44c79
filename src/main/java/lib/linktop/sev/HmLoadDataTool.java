/*
 * Keeps one device's health-data session with the CSSUtil SDK and moves health data between the
 * device and the server. createCssSocket must run first: it stores the device id, builds a
 * main-looper HmHandler that turns every SDK callback into a listener call, and initialises
 * CSSUtil. checkSocketActive then reports the device as active, or runs getActiveReview, which
 * fetches a host and otp over HTTP and activates the module. uploadData packs a DataFile on a new
 * thread and passes the bytes to CSSUtil, and the result comes back through the SDK upload
 * callbacks. downloadData1 and downloadData2 build Observables that go from per-day file lists, to
 * tokens, to downloaded files, to parsed LoadBeans. Uploads and downloads read the member stored
 * by setMember.
 */
package lib.linktop.sev;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.linktop.API.CSSApi;
import com.linktop.API.CSSResult;
import com.linktop_dev.API.Interface.DevCssHealthyCB;
import com.linktop_dev.CSSUtil.CSSUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lib.linktop.common.CssSubscriber;
import lib.linktop.common.DataPackParseUtils;
import lib.linktop.common.DataPair;
import lib.linktop.common.HttpUtils;
import lib.linktop.common.LoadBeanParseFunc1;
import lib.linktop.common.LogU;
import lib.linktop.common.MultiFileUtil;
import lib.linktop.common.ResultPair;
import lib.linktop.common.SPUtil;
import lib.linktop.common.TimeFormat;
import lib.linktop.intf.OnCssSocketRunningListener;
import lib.linktop.obj.DataFile;
import lib.linktop.obj.LoadBean;
import lib.linktop.obj.Member;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Lazily created process-wide singleton, so the fields below describe only one device session at a
 * time; a second createCssSocket overwrites the device id, handler and listener.
 */
public class HmLoadDataTool {

    /**
     * Device id given to createCssSocket. destroyCssSocket resets it to an empty string, and
     * setMember skips its ownership check while it is empty.
     */
    private String mDevId;
    /**
     * isSocketRunning is set by createCssSocket and cleared by destroyCssSocket, and the first
     * uploadData overload returns early while it is false. isDoActive stops repeated activating
     * events. isHMUploadData marks an upload as pending, so that only the first SDK success or
     * failure for it reaches the listener.
     */
    private boolean isSocketRunning, isDoActive, isHMUploadData;
    @SuppressLint("HandlerLeak")
    private class HmHandler extends Handler {
        /**
         * Message codes. handleMessage maps each code to one listener method and ignores any other
         * code.
         */
        private static final int WHAT_UPLOAD_SUC = 0, WHAT_UPLOAD_FAI = 1,
                WHAT_ACTING = 2, WHAT_ACT_SUC = 3, WHAT_ACT_FAI = 4,
                WHAT_FRE = 5,
                WHAT_INIT_SUC = 6, WHAT_INIT_FAI = 7,
                WHAT_DISC = 8;

        private OnCssSocketRunningListener mListener;
        /**
         * Bean from the latest uploadData call, returned through onDataUploadSuccess; an upload
         * failure sets it to null.
         */
        private LoadBean loadBean;

        private HmHandler(Context context) {
            super(context.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // With no listener set, the message is consumed and dropped.
            super.handleMessage(msg);
            if (null != mListener) {
                switch (msg.what) {
                    /*upload result*/
                    case WHAT_UPLOAD_SUC :
                        mListener.onDataUploadSuccess(loadBean);
                        break;

                    case WHAT_UPLOAD_FAI :
                        loadBean = null;
                        mListener.onDataUploadFail();
                        break;

                    /*active*/
                    case WHAT_ACTING :
                        mListener.onActivating();
                        break;
                    case WHAT_ACT_SUC :
                        mListener.onActiveSuccess();
                        break;
                    case WHAT_ACT_FAI :
                        // Only the two failure codes carry a String in msg.obj, placed there by
                        // sendMsg; the other codes come from sendEmptyMessage with no object.
                        mListener.onActiveFail((String) msg.obj);
                        break;

                    /*freeze*/
                    case WHAT_FRE :
                        mListener.onFreeze();
                        break;

                    /*init*/
                    case WHAT_INIT_SUC :
                        mListener.onInitializeSuccess();
                        break;
                    case WHAT_INIT_FAI :
                        mListener.onInitializeFail((String) msg.obj);
                        break;

                    /*disconnect*/
                    case WHAT_DISC :
                        mListener.onSocketDisconnect();
                        break;
                }
            }
        }

        /**
         * Called by uploadData before packing starts, so the bean is already stored when the SDK
         * reports success.
         */
        private void setUploadData(LoadBean loadBean) {
            this.loadBean = loadBean;
        }

        private void setCssSocketRunningListener(OnCssSocketRunningListener listener) {
            mListener = listener;
        }

        /**
         * Puts desc into msg.obj, which handleMessage casts back to String for onActiveFail and
         * onInitializeFail.
         */
        private void sendMsg(int what, String desc) {
            Message msg = new Message();
            msg.what = what;
            msg.obj = desc;
            sendMessage(msg);
        }
    }

    private HmHandler mHandler;

    private static HmLoadDataTool mHmLoadDataTool;
    private HmLoadDataTool(){}
    /**
     * The lock is taken only while the instance is still null; after that, every call returns the
     * same object without locking.
     */
    public static HmLoadDataTool getInstance(){
        if(mHmLoadDataTool == null){
            synchronized (HmLoadDataTool.class){
                if(mHmLoadDataTool == null){
                    mHmLoadDataTool = new HmLoadDataTool();
                }
            }
        }

        return mHmLoadDataTool;
    }





    /**
     * Marks the session running, stores the device id and replaces the handler before CSSUtil.init
     * runs, so the handler exists for any callback init triggers. Each SDK event below is posted
     * to the handler as a message.
     */
    public  void createCssSocket(
            @NonNull final Application app,
            @NonNull final String devId, @NonNull final String devKey,
            @NonNull OnCssSocketRunningListener listener){
        isSocketRunning = true;

        this.mDevId = devId;
        initHandler(app, listener);

        // getApiHost returns a "host:port" text, and only the part before the first colon is kept,
        // for example "example:9000" gives "example". The port comes from the next line, not from
        // that text.
        String ipPort = CSSApi.getApiHost();
        String host= ipPort.substring(0, ipPort.indexOf(":"));
        // A host that starts with "218" gets port 8331 and any other host gets 8034, so "example"
        // gets 8034.
        int port= host.startsWith("218") ? 8331 : 8034;
        CSSUtil.newInstance().init(app, mDevId, devKey, host, port, LogU.DEBUG, new DevCssHealthyCB() {
            @Override
            public void onDev_Healthy_UploadSuccess() {
                // The flag is cleared before posting, so a duplicate SDK report for the same
                // upload is not forwarded a second time.
                if(isHMUploadData){
                    isHMUploadData = false;
                    mHandler.sendEmptyMessage(HmHandler.WHAT_UPLOAD_SUC);
                }
            }

            @Override
            public void onDev_Healthy_UploadFail() {
                // A failure is forwarded under the same rule as a success, so each uploadData call
                // gets at most one result from these callbacks.
                if(isHMUploadData){
                    isHMUploadData = false;
                    mHandler.sendEmptyMessage(HmHandler.WHAT_UPLOAD_FAI);
                }
            }


            /*手环激活*/
            @Override
            public void onDev_Active_Doing() {
                // The activating event is reported once. Repeats are ignored until
                // onDev_Active_Success or destroyCssSocket clears the flag.
                if(isDoActive){
                    return;
                }
                isDoActive = true;
                mHandler.sendEmptyMessage(HmHandler.WHAT_ACTING);
            }

            @Override
            public void onDev_Active_Success() {
                // Clearing the flag lets a later activation attempt report onActivating again.
                isDoActive = false;
                mHandler.sendEmptyMessage(HmHandler.WHAT_ACT_SUC);
            }

            @Override
            public void onDev_Active_Fail(String reason, String error_code) {
                // The failure is posted before destroyCssSocket. destroyCssSocket leaves mHandler
                // and its listener in place, so the message is still delivered.
                mHandler.sendMsg(HmHandler.WHAT_ACT_FAI, "errorCode:" + error_code + ", reason:" + reason);
                destroyCssSocket();
            }

            @Override
            public void onDev_Active_Cancel() {
                // An activation cancel reaches the listener as onFreeze, and the session is then
                // ended.
                mHandler.sendEmptyMessage(HmHandler.WHAT_FRE);
                destroyCssSocket();
            }


            /*模块初始化*/
            @Override
            public void onDev_Initialize_Success() {
                mHandler.sendEmptyMessage(HmHandler.WHAT_INIT_SUC);
            }

            @Override
            public void onDev_Initialize_Fail(String reason, String error_code) {
                // The text holds both the SDK error code and the reason, in the form
                // "errorCode:<code>, reason:<reason>".
                mHandler.sendMsg(HmHandler.WHAT_INIT_FAI, "errorCode:" + error_code + ", reason:" + reason);
                destroyCssSocket();

            }

            @Override
            public void onDev_Socket_Disconnect() {
                // A disconnect only notifies the listener. isSocketRunning stays true, so
                // uploadData is still accepted afterwards.
                mHandler.sendEmptyMessage(HmHandler.WHAT_DISC);
            }
        });
    }

    /*
     * check if the device had active.
     * true : active,
     * false : not active, start activating
     * */
    public synchronized void checkSocketActive(){
        // Reads the active state kept by CSSUtil. If the module is active, success is posted at
        // once; if not, the HTTP-and-activate chain runs, and its result arrives later as
        // WHAT_ACT_SUC or WHAT_ACT_FAI. Uses mHandler and mDevId, so createCssSocket must have
        // run.
        boolean activeState = CSSUtil.newInstance().getDevActiveState();
        LogU.e(getClass(),"checkSocketActive：" + (activeState ? "模块已激活" : "模块未激活，开始激活"));

        if(activeState){
            mHandler.sendEmptyMessage(HmHandler.WHAT_ACT_SUC);
        }else{
            getActiveReview();
        }
    }

    public void setMember(Member member){
        // A member whose devId differs from the session device is only logged and is still stored.
        // The check is skipped when no session device id is set.
        if(!TextUtils.isEmpty(mDevId) && !mDevId.equals(member.devId)){
            LogU.e(getClass(),"setMember - This member param just set does not belong to the device that had create a CssSocket.");
        }
        mMember = member;
    }

    /**
     * return the member that was set by {@link #setMember(Member)}
     * */
    public Member getMember() {
        return mMember;
    }

    /**
     * judge if the member has set.
     * */
    public boolean hasMember(){
        // The upload and download paths log and stop when no member is set, so check this before
        // starting them.
        return mMember != null;
    }

    /**
     * Shuts down CSSUtil and resets the device id and the running and activating flags. mHandler,
     * its listener and mMember are kept for the next session.
     */
    public synchronized void destroyCssSocket(){
        CSSUtil.destroy();
        mDevId = "";
        isSocketRunning = false;
        isDoActive = false;
    }

    private void initHandler(Application app, OnCssSocketRunningListener listener) {
        // Pending messages from the previous session are removed before the handler is replaced,
        // so old events cannot reach the new listener.
        if(mHandler != null){
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        mHandler = new HmHandler(app);
        mHandler.setCssSocketRunningListener(listener);
    }

    /*激活：[获取激活信息]，[模块激活]，[消息反馈]*/
    private void getActiveReview() {
        // Step one runs on a new thread and fetches activation info for mDevId. Status 200 yields
        // a host and otp pair; any other status yields null data and keeps the status.
        observableCreate1(new Observable.OnSubscribe<ResultPair<String[]>>() {
            @Override
            public void call(Subscriber<? super ResultPair<String[]>> subscriber) {
                String[] strs;
                CSSResult<Integer, String> result = HttpUtils.getInstance().getActiveReview(mDevId);
                int status = result.getStatus();
                if (status == 200) {
                    String json = result.getResp();
                    LogU.w("getActiveReview", "response received");
                    try {
                        strs = new String[2];
                        JSONObject jsonObj = new JSONObject(json);
                        JSONArray array = jsonObj.optJSONArray("host");
                        StringBuilder builder = new StringBuilder();
                        // The elements of the "host" array are joined with ":" and the last colon
                        // is removed, for example ["h","8000"] becomes "h:8000".
                        for (int i = 0; i < array.length(); i++) {
                            String str = array.optString(i);
                            builder.append(str).append(":");
                        }
                        int length = builder.length();
                        builder.delete(length - 1, length);
                        String host = builder.toString();
                        strs[0] = host;
                        strs[1] = jsonObj.optString("otp");
                        LogU.w("getActiveReview", "host:" + strs[0]);

                        subscriber.onNext(ResultPair.create(status, strs));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A JSON parse failure goes to onError, which the subscriber below reports
                        // as WHAT_ACT_FAI.
                        subscriber.onError(new Throwable("parse error"));
                    }

                } else {
                    subscriber.onNext(ResultPair.create(status, (String[]) null));
                }

                subscriber.onCompleted();
            }
        })
                .map(new Func1<ResultPair<String[]>, ResultPair<Boolean>>() {
                    @Override
                    public ResultPair<Boolean> call(ResultPair<String[]> resultPair) {
                        // Step two still runs off the main thread. activeDev is called only when a
                        // host and otp exist. With null data the result stays false, and the HTTP
                        // status is passed on.
                        Boolean result = false;
                        String[] strings = resultPair.second;
                        if(strings != null){
                            String host = strings[0];
                            String otp = strings[1];

                            // The login token comes from SPUtil and defaults to an empty string
                            // when none is stored.
                            String loginTk = SPUtil.getString(SPUtil.LOGIN_TK, "");
                            result = CSSUtil.newInstance().activeDev(host, otp, loginTk);
                        }
                        return ResultPair.create(resultPair.first, result);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CssSubscriber<Boolean>(){
                    @Override
                    public void onNextRequestSuccess(Boolean aBoolean) {
                        if(aBoolean){
                            mHandler.sendEmptyMessage(HmHandler.WHAT_ACT_SUC);
                        } else {
                            mHandler.sendMsg(HmHandler.WHAT_ACT_FAI, "Socket module active fail");
                        }
                    }

                    @Override
                    public void onNextRequestFailed(int status) {
                        mHandler.sendMsg(HmHandler.WHAT_ACT_FAI, "Request active review fail, status:" + status);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        mHandler.sendMsg(HmHandler.WHAT_ACT_FAI, "Request active review error:" + e.getMessage());
                    }
                });
    }

    /* ********************************************************************************************
     * 数据上传.
     * ********************************************************************************************
     * */
    public final synchronized void uploadData(@NonNull final DataFile dataFile,
                                              @Nullable final LoadBean bean){
        // Marks the upload as pending, stores the bean for the success callback, packs the
        // DataFile and bean on a new thread, and passes the bytes to CSSUtil. The result arrives
        // later through onDev_Healthy_UploadSuccess or onDev_Healthy_UploadFail. Without a running
        // session, the method logs and returns, and no listener callback fires.
        if(!isSocketRunning){
            LogU.e(getClass(), "uploadData - CssSocket is not running ,you can not upload any data.");
            return;
        }
        // The flag is set before the async work starts, so the SDK callback that follows the
        // upload is accepted.
        isHMUploadData = true;
        mHandler.setUploadData(bean);
        observableCreate1(new Observable.OnSubscribe<byte[]>() {
            @Override
            public void call(Subscriber<? super byte[]> subscriber) {
                byte[] packData = DataPackParseUtils.packData(dataFile, bean);

                subscriber.onNext(packData);
                subscriber.onCompleted();
            }
        }).subscribe(new Subscriber<byte[]>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // Packing failed, so no SDK callback will follow; the flag is cleared and the
                // failure is reported here.
                isHMUploadData = false;
                mHandler.sendEmptyMessage(HmHandler.WHAT_UPLOAD_FAI);
            }

            @Override
            public void onNext(byte[] bytes) {
                // With no member set, nothing is sent to the SDK and the listener gets no result
                // for this call.
                if(mMember == null){
                    LogU.e("HmLoadDataTool", "uploadData - You forget to set member.Please do *setMember()*");
                    return;
                }
                // The first argument is the literal 1. The member id and the DataFile usage go
                // with the packed bytes.
                CSSUtil.newInstance().dev_startUploadHealthyData(1, mMember.memberId, dataFile.usage, bytes);
            }
        });
    }
    /**
     * Same flow, but extra key-value push elements are packed with the bean. This overload does
     * not check isSocketRunning, and its bean is marked non-null.
     */
    @SafeVarargs
    public final synchronized void uploadData(@NonNull final DataFile dataFile, @NonNull final LoadBean bean,
                                              @Nullable final DataPair<String, String>... pushElements){
        isHMUploadData = true;
        mHandler.setUploadData(bean);
        observableCreate1(new Observable.OnSubscribe<byte[]>() {
            @Override
            public void call(Subscriber<? super byte[]> subscriber) {
                byte[] packData = DataPackParseUtils.packData(dataFile, bean, pushElements);

                subscriber.onNext(packData);
                subscriber.onCompleted();
            }
        }).subscribe(new Subscriber<byte[]>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                isHMUploadData = false;
                mHandler.sendEmptyMessage(HmHandler.WHAT_UPLOAD_FAI);
            }

            @Override
            public void onNext(byte[] bytes) {
                if(mMember == null){
                    LogU.e("HmLoadDataTool", "uploadData - You forget to set member.Please do *setMember()*");
                    return;
                }
                CSSUtil.newInstance().dev_startUploadHealthyData(1, mMember.memberId, dataFile.usage, bytes);
            }
        });
    }


    /* ********************************************************************************************
     * 数据下载及解析.
     * ********************************************************************************************
     * */
    public final synchronized Observable<ResultPair<List<LoadBean>>> downloadData1(
            @NonNull DataFile dataFile, Class<? extends LoadBean> clazz, long ts, int day){
        // Uses the member stored by setMember, which the overload below marks non-null, so
        // setMember must be called first.
        return downloadData1(dataFile, clazz,mMember, ts, day);
    }

    public final synchronized Observable<ResultPair<List<LoadBean>>> downloadData1(
           @NonNull DataFile dataFile, Class<? extends LoadBean> clazz, @NonNull Member member, long startTs ,int day){
        final String usageType = dataFile.usage;
        LogU.w("HmLoadDataTool", "Type usage:" + usageType + ", devId:" + member.devId + ", acc:" + member.account);

        // Builds one Observable per day, going back from startTs. merge subscribes to all of them
        // at once, each on its own new thread, so day results arrive in order of completion, not
        // in date order.
        List<Observable<ResultPair<String>>> list = getMultiDaysData(usageType, member, startTs, day);
        Observable<ResultPair<String>> daysObservable = Observable.merge(list);

        return downloadData(daysObservable, dataFile, clazz, member.devId);
    }


    public final synchronized Observable<ResultPair<List<LoadBean>>> downloadData2(
            @NonNull DataFile dataFile, Class<? extends LoadBean> clazz, long endTs, int limitDay){
        // Uses the member stored by setMember, so setMember must be called before this overload.
        return downloadData2(dataFile, clazz,mMember, endTs, limitDay);
    }

    public final synchronized Observable<ResultPair<List<LoadBean>>> downloadData2(
            @NonNull DataFile dataFile, Class<? extends LoadBean> clazz, @NonNull Member member, long endTs, int limitDay){
        final String usageType = dataFile.usage;
        LogU.w("HmLoadDataTool", "Type usage:" + usageType + ", devId:" + member.devId + ", acc:" + member.account);

        // A single Observable that steps back from endTs one day at a time until a day has files
        // or limitDay steps are used, so it emits at most one day's file list.
        Observable<ResultPair<String>> observable = observableCreate1(getRangeBigFile(usageType, member, endTs, limitDay));

        return downloadData(observable, dataFile, clazz, member.devId);
    }

    private Observable<ResultPair<List<LoadBean>>> downloadData(Observable<ResultPair<String>> observable,
                                            DataFile dataFile, Class<? extends LoadBean> clazz, String devId){

        try {
            // Pipeline: a per-day "fn,0,1,r|..." list with status 200 goes to getMultiTk for
            // tokens. The token string "tk,r,4|..." goes to getMultiFile for the files.
            // LoadBeanParseFunc1 then maps each file list to LoadBeans. A non-200 status or an
            // empty string skips the network steps and carries the status forward.
            return observable /*转换result-1*/
                    .flatMap(new Func1<ResultPair<String>, Observable<ResultPair<String>>>() {
                        @Override
                        public Observable<ResultPair<String>> call(ResultPair<String> stringResultPair) {
                            String json = stringResultPair.second;
                            // A day with no files (status 200, empty string) passes through
                            // unchanged. The next step turns it into a null list with status 200,
                            // not an error.
                            if (stringResultPair.first == 200 && !TextUtils.isEmpty(json)) {
                                return Observable.unsafeCreate(getMultiTk(devId, json));
                            }

                            return Observable.just(stringResultPair);
                        }
                    })
                    /*转换result-2*/
                    .flatMap(new Func1<ResultPair<String>, Observable<ResultPair<List<String>>>>() {
                        @Override
                        public Observable<ResultPair<List<String>>> call(ResultPair<String> stringResultPair) {
                            Integer status = stringResultPair.first;
                            String json = stringResultPair.second;
                            if (stringResultPair.first == 200 && !TextUtils.isEmpty(json)) {
                                return Observable.unsafeCreate(getMultiFile(json));
                            }

                            return Observable.just(ResultPair.create(status, (List<String>) null));
                        }
                    })
                    .map(
                    new LoadBeanParseFunc1(dataFile, clazz.newInstance())
                    );
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    //自定义时间范围拉取大文件
    private Observable.OnSubscribe<ResultPair<String>> getRangeBigFile(String usageType, Member member, long ts, int offset) {
        return new Observable.OnSubscribe<ResultPair<String>>() {
            // Counts the days already stepped back. It lives in this OnSubscribe instance, so
            // subscribing again to the same Observable continues from the last index instead of
            // starting at zero.
            private int index = 0;
            @Override
            public void call(Subscriber<? super ResultPair<String>> subscriber) {
                if(mMember == null){
                    LogU.e("HmLoadDataTool", "downloadData2 - You forget to set member.Please do *setMember()*");
                    return;
                }
                // For example, index 2 gives ts minus two days. ts is not converted from a
                // 10-digit seconds value here, unlike in getMultiDaysData.
                long formatTs = ts - index * TimeFormat.A_DAY_TS;
                String day = TimeFormat.format(formatTs, TimeFormat.sdf_only_date);
                LogU.w("API","getMultiDaysData----" + "formatTs:" + formatTs + " ,date:" + day);

                // The query covers the whole calendar day, from T00:00:00 to T23:59:59 on the date
                // that TimeFormat produced.
                String beginTime = day + "T00:00:00";
                String endTime = day + "T23:59:59";

                CSSResult<Integer, String> result = HttpUtils.getInstance().rangeBigFile(member.devId, member.account,beginTime, endTime,usageType );
                int status = result.getStatus();
                if(status == 200) {
                    String json = result.getResp();
                    try {
                        JSONArray jsonArray = new JSONArray(json);
                        String parseStr = parseDownloadDataJsonArray(jsonArray);
                        // no files for this day: step back one more day until the offset is reached
                        if (TextUtils.isEmpty(parseStr) && index < offset) {
                            index++;
                            call(subscriber);
                            return;
                        }

                        subscriber.onNext(ResultPair.create(status, parseStr));
                    } catch (JSONException e) {
                        subscriber.onError(e);
                    }

                } else {
                    // A non-200 status is emitted as data with an empty string, not as an error,
                    // so the downstream steps can read the status.
                    subscriber.onNext(ResultPair.create(status, ""));
                }
                subscriber.onCompleted();
            }
        };
    }

    @NonNull
    private List<Observable<ResultPair<String>>> getMultiDaysData(String usageType, Member member, long ts, int day) {
        List<Observable<ResultPair<String>>> list = new ArrayList<>();

        // A 10-digit timestamp is taken as seconds and scaled to milliseconds, for example
        // 1234567890 becomes 1234567890000. A timestamp of any other length is used as it is.
        int length = Long.toString(ts).length();
        ts = length == 10 ? (ts * 1000) : ts;
        // A day count of zero or less gives an empty list, and merging an empty list completes
        // without emitting anything.
        for (int i = 0; i < day; i++) {
            // The multiplication is done in long because i is an int. As int arithmetic, 25 *
            // 86400000 = 2,160,000,000 would overflow 2,147,483,647.
            final long formatTs = ts - (i * TimeFormat.A_DAY_TS);
            LogU.w("API","getMultiDaysData------" + "ts > i = " + i + ", formatTs:" + formatTs);
            Observable<ResultPair<String>> observable = observableCreate1(new Observable.OnSubscribe<ResultPair<String>>() {
                @Override
                public void call(Subscriber<? super ResultPair<String>> subscriber) {
                    if(mMember == null){
                        LogU.e("HmLoadDataTool", "downloadData1 - You forget to set member.Please do *setMember()*");
                        return;
                    }
                    // Each Observable formats its own captured formatTs only when it is
                    // subscribed, so the HTTP request runs on that subscription's thread.
                    String day = TimeFormat.format(formatTs, TimeFormat.sdf_only_date);
                    LogU.w("API","getMultiDaysData----" + "formatTs:" + formatTs + " ,date:" + day);

                    String beginTime = day + "T00:00:00";
                    String endTime = day + "T23:59:59";

                    CSSResult<Integer, String> result = HttpUtils.getInstance().rangeBigFile(member.devId, member.account,beginTime, endTime,usageType );
                    int status = result.getStatus();
                    LogU.w("API","getMultiDaysData------"
                            + "day:" + "begin" + beginTime + " , end:" + endTime
                            + ",  status:" + status + " , resp:" + result.getResp());
                    // Like getRangeBigFile, a non-200 status is passed on as data with an empty
                    // string, and only JSON errors become onError.
                    if (status == 200) {
                        String json = result.getResp();
                        try {
                            JSONArray jsonArray = new JSONArray(json);
                            String parseStr = parseDownloadDataJsonArray(jsonArray);

                            subscriber.onNext(ResultPair.create(status, parseStr));
                        } catch (JSONException e) {
                            subscriber.onError(e);
                        }

                    } else {
                        subscriber.onNext(ResultPair.create(status, ""));
                    }
                    subscriber.onCompleted();
                }
            });
            list.add(observable);
        }

        return list;
    }
    /**
     * Writes "fn,0,1,r" for each entry and joins the entries with "|", for example
     * [{fn:"a",r:"x"},{fn:"b",r:"y"}] becomes "a,0,1,x|b,0,1,y". Entries without fn or r are
     * skipped, and getJSONObject throws if an element is not an object.
     */
    private String parseDownloadDataJsonArray(JSONArray array) throws JSONException {
        StringBuilder builder = new StringBuilder();
        int length = array.length();
        if (length == 0) {
            return "";
        }
        for(int i = 0; i < length; i++){
            JSONObject obj = array.getJSONObject(i);
            String r = obj.optString("r");
            String fn = obj.optString("fn");
            if(TextUtils.isEmpty(fn) || TextUtils.isEmpty(r)){
                continue;
            }
            builder.append(fn).append(",").append(0).append(",").append(1).append(",").append(r).append("|");
        }

        String result = builder.toString();
        // If every entry was skipped, an empty string is returned before the trailing "|" is
        // trimmed.
        if (result.isEmpty()) {
            return "";
        }
        return result.substring(0, result.length() - 1);
    }



    /**
     * Sends the file list to getMultiToken. A 200 response is parsed into a token list; any other
     * status is emitted with an empty string, and a JSON error goes to onError.
     */
    private Observable.OnSubscribe<ResultPair<String>> getMultiTk(final String devId, final String info){
        return new Observable.OnSubscribe<ResultPair<String>>() {
            @Override public void call(Subscriber<? super ResultPair<String>> subscriber) {
                CSSResult<Integer, String> result = HttpUtils.getInstance().getMultiToken(devId, info);
                int status = result.getStatus();
                LogU.w("API","getMultiTk------" + "status:" + status + " , resp:" + result.getResp());
                if(status == 200){
                    String json = result.getResp();
                    try {
                        JSONObject jsonObj = new JSONObject(json);
                        String parseStr = parseJsonObj(jsonObj);

                        subscriber.onNext(ResultPair.create(status, parseStr));
                    } catch (JSONException e) {
                        subscriber.onError(e);
                    }
                }else {
                    subscriber.onNext(ResultPair.create(status, ""));
                }
                subscriber.onCompleted();
            }

            // Each key whose value is an object becomes "tk,key,4", and these are joined with "|",
            // for example {"x":{"tk":"t1"}} becomes "t1,x,4". Keys with non-object values are
            // skipped, and the order follows keys() iteration.
            private String parseJsonObj(JSONObject jsonObj) throws JSONException {
                StringBuilder builder = new StringBuilder();
                Iterator<String> iterator = jsonObj.keys();
                while(iterator.hasNext()){
                    String r = iterator.next();
                    JSONObject obj = jsonObj.optJSONObject(r);
                    if(obj != null){
                        String tk = obj.optString("tk");
                        builder.append(tk).append(",").append(r).append(",").append(4).append("|");
                    }
                }

                String result = builder.toString();
                if (result.isEmpty()) {
                    return "";
                }
                return result.substring(0, result.length() - 1);
            }
        };
    }

    /**
     * Downloads the files named by the token list. Null or empty bytes, or MultiFileUtil finding
     * no file lengths, end in onError. Otherwise the parsed strings are emitted with status 200.
     */
    private Observable.OnSubscribe<ResultPair<List<String>>> getMultiFile(final String params){
        return new Observable.OnSubscribe<ResultPair<List<String>>>() {
            @Override public void call(Subscriber<? super ResultPair<List<String>>> subscriber) {

                byte[] bytes = HttpUtils.getInstance().downloadMultiFile(params);
                if (bytes == null || bytes.length == 0) {
                    //文件下载失败
                    subscriber.onError(new Throwable("data download empty -1"));
                    subscriber.onCompleted();
                    return;
                }

                MultiFileUtil utils = MultiFileUtil.build(bytes);
                int[] lengths = utils.getFilesLength();
                if (lengths == null) {
                    //文件下载失败
                    subscriber.onError(new Throwable("file download empty - 2"));
                    subscriber.onCompleted();
                    return;
                }

                try {
                    // An encoding failure while parsing goes to onError in place of the result
                    // list.
                    List<String> result = utils.parse();
                    subscriber.onNext(ResultPair.create(200, result));

                } catch (UnsupportedEncodingException e) {
                    subscriber.onError(e);
                }

                subscriber.onCompleted();
            }
        };
    }

    private static <T> Observable<T> observableCreate(Observable.OnSubscribe<T> onSubscribe){
        return Observable
                .unsafeCreate(onSubscribe)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Each subscription gets its own new thread, and emissions and subscriber callbacks run on it
     * unless the chain adds observeOn, as getActiveReview does. The upload subscribers therefore
     * call CSSUtil on that worker thread.
     */
    private static <T> Observable<T> observableCreate1(Observable.OnSubscribe<T> onSubscribe){
        return Observable
                .unsafeCreate(onSubscribe)
                .subscribeOn(Schedulers.newThread());
    }

    /**
     * Member used by uploads and by the short download overloads. setMember sets it, and
     * destroyCssSocket does not clear it.
     */
    private Member mMember;
}
