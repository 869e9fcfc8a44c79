/*
 * Syncs one device's temperature readings with a server through HttpUtils, where a "headfile"
 * lists comma-separated data file ids and each data file holds a JSON array of date/temp records.
 * download refreshes the cached head list, then fetches every listed file and parses it into
 * ThermBean objects. upload sends a new data file named after its first reading's timestamp and,
 * when that succeeds and the head list is known, appends the new id and rewrites the head file.
 * The in-memory headFileList is shared by both paths and guarded by synchronizing on it. Network
 * work runs on new threads and results arrive on the Android main thread.
 */
package lib.linktop.sev;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.linktop.API.CSSResult;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import lib.linktop.common.DataPackParseUtils;
import lib.linktop.common.HttpUtils;
import lib.linktop.common.LogU;
import lib.linktop.common.ResultPair;
import lib.linktop.common.SPUtil;
import lib.linktop.obj.ThermBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

/**
 * Lazily created singleton, so the device id and the head file cache are shared by every caller of
 * getInstance.
 */
public class ThermLoadDataTool {

    /**
     * Device id passed to every HttpUtils request in this class, so it should be set through
     * setDevId before download or upload.
     */
    private String mDevId;

    private static ThermLoadDataTool mThermLoadDataTool;

    /**
     * Synchronized so two threads calling at once cannot each build an instance and split the
     * cached state.
     */
    public static synchronized ThermLoadDataTool getInstance() {
        if (mThermLoadDataTool == null) {
            mThermLoadDataTool = new ThermLoadDataTool();
        }
        return mThermLoadDataTool;
    }

    private ThermLoadDataTool() {
    }

    public void setDevId(String devId) {
        mDevId = devId;
    }

    /**
     * False for both null and an empty id.
     */
    public boolean hasDevId() {
        return !TextUtils.isEmpty(mDevId);
    }

    public String getDevId() {
        return mDevId;
    }

    /**
     * Server file name whose content is the comma-separated list of data file ids.
     */
    private static final String HEAD_FILE = "headfile";

    /**
     * Cached data file ids in head file order, oldest first; packageFileData keeps at most 10 by
     * dropping index 0. All reads and writes lock on this list.
     */
    private final List<String> headFileList = new ArrayList<>();

    /**
     * 下载所有temperature数据
     *
     * @return 返回一个Observable，ResultPair中的数字表示http错误码
     */
    public Observable<ResultPair<List<ThermBean>>> download() {

        // true clears the cache, so downloadHeadFile fetches the head file again. If the cache
        // were left filled, it would skip the network and report true.
        return downloadHeadFile(true)
                .flatMap(new Func1<Boolean, Observable<ResultPair<List<ThermBean>>>>() {
                    @Override
                    public Observable<ResultPair<List<ThermBean>>> call(Boolean isRefresh) {
                        // isRefresh is false when the head file could not be fetched, and
                        // downloadDataFiles then emits a 400 pair instead of requesting data
                        // files.
                        return Observable.unsafeCreate(downloadDataFiles(isRefresh));
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                ;
    }

    /**
     * Fetches each cached file id in turn and merges all parsed readings into one list emitted as
     * a single 200 pair.
     */
    private Observable.OnSubscribe<ResultPair<List<ThermBean>>> downloadDataFiles(final Boolean isRefresh) {
        return new Observable.OnSubscribe<ResultPair<List<ThermBean>>>() {
                    @Override
                    public void call(Subscriber<? super ResultPair<List<ThermBean>>> subscriber) {
                        if (isRefresh) {
                            List<ThermBean> list = new ArrayList<>();
                            final List<String> fileIds;
                            synchronized (headFileList) {
                                // Copying under the lock lets the slow network loop run without
                                // holding it, so an upload can update the cache meanwhile.
                                fileIds = new ArrayList<>(headFileList);
                            }

                            for (String fileId : fileIds) {
                                CSSResult<Integer, byte[]> result = HttpUtils
                                        .getInstance()
                                        .syncFromServer(mDevId, fileId, null, 0);

                                int status = result.getStatus();
                                // A file answering with any status other than 200 is skipped and
                                // the loop goes on with the next id.
                                if (status == 200) {
                                    // 获取成功，转换数据，并存储至list

                                    byte[] resp = result.getResp();
                                    try {
                                        // Trimming removes surrounding whitespace before the text
                                        // is parsed as a JSON array.
                                        String s = new String(resp, Charset.forName("UTF-8")).trim();
                                        JSONArray jsonArr = new JSONArray(s);
                                        final int len = jsonArr.length();

                                        LogU.e("downloadThermData", "**fileId:" + fileId + ", has num of data " + len + ", for below:");

                                        for (int i = 0; i < len; i++) {
                                            JSONObject obj = jsonArr.getJSONObject(i);

                                            String dateStr = obj.optString("date");

                                            // json中的时间戳精确到秒！！
                                            final int dateLen = dateStr.length();
                                            // Dates are normalised to milliseconds at whole
                                            // seconds: "1600000000" becomes "1600000000000", and
                                            // "1600000000123" is cut to its first 10 digits and
                                            // becomes "1600000000000". Other lengths are parsed as
                                            // they are.
                                            if (dateLen == 10) {
                                                dateStr = dateStr + "000";
                                            } else if (dateLen == 13) {
                                                dateStr = dateStr.substring(0, 10) + "000";
                                            }

                                            long ts = Long.parseLong(dateStr);
                                            // optDouble yields NaN when the "temp" key is absent.
                                            double temp = obj.optDouble("temp");
                                            ThermBean thermBean = new ThermBean(ts, temp);

                                            LogU.e("downloadThermData", thermBean.toString());

                                            list.add(thermBean);
                                        }
                                    } catch (JSONException e) {
                                        // One malformed file ends the whole download with an
                                        // error, and readings already collected from earlier files
                                        // are not emitted.
                                        subscriber.onError(e);
                                        subscriber.onCompleted();

                                        return;
                                    }
                                }
                            }
                            // Reported as 200 even when every file was skipped, in which case the
                            // list is empty.
                            subscriber.onNext(ResultPair.create(200, list));
                        } else {
                            // The head file was unreadable, so a 400 status and a null list are
                            // emitted.
                            subscriber.onNext(ResultPair.create(400, (List<ThermBean>) null));
                        }

                        subscriber.onCompleted();
                    }
                };
    }

    /**
     * 上传一份新的temperature数据文件
     *
     * @param list 用于生成数据文件的temperature数据
     * @return 返回一个Observable，Integer表示http的返回结果码，而非本库的retio码
     */
    public Observable<Integer> upload(@NonNull final List<ThermBean> list) {

        // Mobile number from preferences, empty when none is stored; it is sent with both the data
        // file and the head file.
        final String mobileNo = SPUtil.getString(SPUtil.MOBILE, "");

        // zip runs the data upload and the head file check on their own new threads and pairs
        // their single emissions; an error from uploadData, such as an empty or oversized list,
        // ends the zip with that error.
        return
                Observable.zip(
                        uploadData(list, mobileNo),
                        downloadHeadFile(false),
                        new Func2<ResultPair<String>, Boolean, Integer>() {
                            @Override
                            public Integer call(ResultPair<String> resultPair, Boolean isRefresh) {
                                // 先看是否有数据文件上传，再看通过下载headFile的isRefresh值，看是否有headId的更新
                                int status = resultPair.first;
                                // The head file is rewritten only when the data file upload
                                // returned 200 and the head list is known; otherwise the data
                                // upload's status is returned, so a 200 can come back without the
                                // head file being updated.
                                if (status == 200 && isRefresh) {
                                    // The head file is packed and written under the lock, so the
                                    // cache and the server's head file stay alike.
                                    synchronized (headFileList) {
                                        String newFileId = resultPair.second;

                                        // 搜集新head file的数据
                                        byte[] bytes = packageFileData(newFileId);

                                        CSSResult<Integer, Boolean> syncToServer = HttpUtils
                                                .getInstance()
                                                .syncToServer(mDevId, HEAD_FILE, mobileNo, bytes, 0);

                                        // The returned status now comes from the head file upload,
                                        // replacing the data file's 200.
                                        status = syncToServer.getStatus();
                                    }
                                }

                                return status;
                            }
                        }
                )
                        .observeOn(AndroidSchedulers.mainThread())
                ;
    }

    /**
     * Emits true when headFileList holds the current head file ids, either cached or freshly
     * fetched. It runs on a new thread. With refresh, the cache is cleared and fetched first.
     */
    private Observable<Boolean> downloadHeadFile(final boolean refresh) {
        return Observable
                .unsafeCreate(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(Subscriber<? super Boolean> subscriber) {
                        boolean isRefresh;
                        synchronized (headFileList) {
                            // Clearing and refilling under the lock keeps an upload from writing
                            // the head file from an emptied list.
                            if (refresh) {
                                headFileList.clear();
                            }

                            // An empty cache is fetched even when refresh is false; a filled cache
                            // skips the network and reports true.
                            if (headFileList.isEmpty()) {

                                CSSResult<Integer, byte[]> result = HttpUtils.getInstance().syncFromServer(mDevId, HEAD_FILE, null, 0);

                                int status = result.getStatus();
                                // A non-200 status or a null body leaves the list empty and emits
                                // false.
                                if (status == 200) {
                                    byte[] resp = result.getResp();
                                    if (resp != null) {
                                        // Decoded with the platform default charset, while data
                                        // files are decoded as UTF-8.
                                        String oldFile = new String(resp).trim();

                                        LogU.e("downloadThermData", "oldFile:" + (TextUtils.isEmpty(oldFile) ? "empty" : oldFile));

                                        // For "111,222," the split gives "111" and "222"; empty
                                        // pieces are skipped, so an empty body leaves the list
                                        // empty yet still emits true.
                                        String[] split = oldFile.split(",");
                                        for (String fileId : split) {
                                            if (TextUtils.isEmpty(fileId)) {
                                                continue;
                                            }

                                            headFileList.add(fileId);
                                        }

                                        isRefresh = true;

                                    } else {
                                        isRefresh = false;
                                    }
                                } else {
                                    isRefresh = false;
                                }

                            } else {
                                isRefresh = true;
                            }
                        }

                        subscriber.onNext(isRefresh);

                        subscriber.onCompleted();
                    }
                })
                .subscribeOn(Schedulers.newThread())
                ;
    }

    /**
     * Mutates headFileList, so the caller must hold its lock. The new id is cached before the head
     * file upload, so it stays cached even if that upload fails. With 10 ids, adding an 11th
     * removes the oldest, keeping 10; ids a and b are joined as "a,b".
     */
    private byte[] packageFileData(String newFileId) {

        headFileList.add(newFileId);
        // 若超过一定数量，则删除最远数据
        if (headFileList.size() > 10) {
            headFileList.remove(0);
        }

        StringBuilder builder = new StringBuilder();
        for (String fileId : headFileList) {
            builder.append(fileId).append(",");
        }
        String ids = builder.toString();
        if (ids.endsWith(",")) {
            ids = ids.substring(0, ids.length() - 1);
        }
        return DataPackParseUtils.getBytes(ids);
    }

    /**
     * Uploads the readings as one JSON data file and emits the server status paired with the file
     * id used.
     */
    private Observable<ResultPair<String>> uploadData(final List<ThermBean> list, final String mobileNo) {

        return
                Observable.
                        unsafeCreate(new Observable.OnSubscribe<ResultPair<String>>() {
                            @Override
                            public void call(Subscriber<? super ResultPair<String>> subscriber) {
                                final int size = list.size();
                                // Accepts 1 to 100 readings; outside that range it emits an error
                                // and nothing is uploaded.
                                if (size == 0) {
                                    subscriber.onError(new Throwable("*ThermBean* list is empty."));
                                    subscriber.onCompleted();
                                    return;
                                }

                                if (size > 100) {
                                    subscriber.onError(new Throwable("Max size of upload list is 100, but now is " + size));
                                    subscriber.onCompleted();
                                    return;
                                }

                                // 获取fileId，用第一个bean日期的时间戳，精确到秒！
                                long fileIdTs = list.get(0).getTs();
                                // A millisecond timestamp such as 1600000000123 gives
                                // "1600000000123", cut to "1600000000", so two uploads whose first
                                // readings fall in the same second share one file id.
                                String fileId = String.valueOf(fileIdTs);
                                if (fileId.length() > 10) {
                                    fileId = fileId.substring(0, 10);
                                }

                                try {
                                    // A JSONException while packing is emitted as an error, and no
                                    // status is emitted.
                                    JSONArray jsonArr = DataPackParseUtils.packData(list);
                                    final byte[] bytes = DataPackParseUtils.getBytes(jsonArr.toString());

                                    CSSResult<Integer, Boolean> syncToServer = HttpUtils
                                            .getInstance()
                                            .syncToServer(mDevId, fileId, mobileNo, bytes, 0);

                                    subscriber.onNext(ResultPair.create(syncToServer.getStatus(), fileId));

                                } catch (JSONException e) {
                                    subscriber.onError(e);
                                }
                                subscriber.onCompleted();
                            }
                        })
                        .subscribeOn(Schedulers.newThread())
                ;
    }

    /**
     * Requests the "realTimeTemperature" file with a final argument of 1 rather than the 0 used
     * elsewhere, and the returned result is discarded.
     */
    private void receiveRemoteViewData() {
        // 接收远程数据
        HttpUtils
                .getInstance()
                .syncFromServer(mDevId, "realTimeTemperature", null, 1);
    }

    /**
     * Packs one reading as a JSON object and sends it as the "realTimeTemperature" file with the
     * same final argument of 1. A packing error is only printed, and the upload result is
     * discarded.
     */
    private void sendRemoteViewData(ThermBean bean) {
        final String mobileNo = SPUtil.getString(SPUtil.MOBILE, "");
        JSONObject jsonObject;
        try {
            jsonObject = DataPackParseUtils.packData(bean);

            byte[] bytes = DataPackParseUtils.getBytes(jsonObject.toString());

            HttpUtils.getInstance().syncToServer(mDevId, "realTimeTemperature", mobileNo, bytes, 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
