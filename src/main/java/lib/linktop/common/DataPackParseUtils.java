/*
 * Turns measurement beans into JSON, then into a length-prefixed binary record. The ThermBean
 * overloads build a JSONObject of date and temp, or a JSONArray of such objects. For the LoadBean
 * overloads, packDataToJson first picks the fields for the given DataFile. The header pairs then
 * come either from addHeaderFileDefault, which derives readable key/value pairs from the same
 * bean, or from the caller. addHeaderFile writes the type tag, the JSON length, the pairs and the
 * JSON body into one byte array. getBytes encodes every string as UTF-8.
 */
package lib.linktop.common;

import android.os.Build;

import androidx.annotation.NonNull;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lib.linktop.obj.DataFile;
import lib.linktop.obj.DataKey;
import lib.linktop.obj.LoadBean;
import lib.linktop.obj.LoadBgBean;
import lib.linktop.obj.LoadBpBean;
import lib.linktop.obj.LoadBtBean;
import lib.linktop.obj.LoadECGBean;
import lib.linktop.obj.LoadSpO2Bean;
import lib.linktop.obj.ThermBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json 解析，打包封装类
 */
public final class DataPackParseUtils {

    /**
     * Charset looked up by name, used by getBytes and getString on SDK levels before KitKat, where
     * StandardCharsets is unavailable.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * 将 ThermBean 打包成 一个JSONObject 对象
     *
     * @param bean 体温 Bean 对象
     * @return
     * @throws JSONException
     */
    public static JSONObject packData(@NonNull ThermBean bean) throws JSONException {

        JSONObject jsonObj = new JSONObject();

        jsonObj.put("date", bean.getTs());
        jsonObj.put("temp", bean.getTemp());

        return jsonObj;
    }

    /**
     * 将 ThermBean 对象集合 打包成 一个JSONArray 对象
     *
     * @param beans 体温 Bean 对象集合
     * @return
     * @throws JSONException
     */
    public static JSONArray packData(@NonNull List<ThermBean> beans) throws JSONException {

        JSONArray jsonArr = new JSONArray();

        // Each bean is packed by the single-object overload, so array order follows list order,
        // and an empty list gives an empty array.
        for (ThermBean bean : beans) {

            JSONObject jsonObj = packData(bean);

            jsonArr.put(jsonObj);
        }

        return jsonArr;
    }

    /**
     * 将的到的 bean  打包成JSON 字符串 二进制数据
     *
     * @param dataFile
     * @param bean
     * @return
     */
    public static byte[] packData(DataFile dataFile, LoadBean bean) {

        // The header pairs come from the bean itself, so the caller only picks the DataFile. The
        // bean must be the subclass matching that DataFile, or the casts throw ClassCastException.
        String data = packDataToJson(dataFile, bean);

        return addHeaderFileDefault(dataFile, bean, data);
    }

    /**
     * 将的到的 bean  打包成JSON 字符串 二进制数据
     *
     * @param dataFile  数据对应的类型  【例如：体温，血压 等】
     * @param bean      数据的内容
     * @param dataPairs 对应的数据头
     * @return
     */
    public static byte[] packData(DataFile dataFile, LoadBean bean, DataPair... dataPairs) {

        String data = packDataToJson(dataFile, bean);

        // With no pairs the result is the UTF-8 JSON alone, with no type tag, length fields or
        // pairs in front of it.
        if (dataPairs == null || dataPairs.length == 0) {

            return getBytes(data);
        }

        return addHeaderFile(dataFile, data, dataPairs);
    }

    /**
     * 打包成JSON字符串数据
     *
     * @param dataFile
     * @param bean
     * @return
     */
    private static String packDataToJson(DataFile dataFile, LoadBean bean) {

        try {
            JSONObject jsonObj = new JSONObject();

            // The timestamp is written for every DataFile. putOpt skips an entry whose value is
            // null, so a missing field is left out rather than written as JSON null.
            jsonObj.putOpt(DataKey.TS, bean.getTs());

            // Any DataFile value not handled below leaves only the timestamp in the object.
            switch (dataFile) {

                case DATA_BP:

                    LoadBpBean bp = (LoadBpBean) bean;

                    jsonObj.putOpt(DataKey.SBP, bp.getSbp());
                    jsonObj.putOpt(DataKey.DBP, bp.getDbp());

                    jsonObj.putOpt(DataKey.HR, bp.getHr());
                    break;
                case DATA_SPO2:

                    LoadSpO2Bean spo2h = (LoadSpO2Bean) bean;

                    jsonObj.putOpt(DataKey.OX, spo2h.getValue());
                    jsonObj.putOpt(DataKey.HR, spo2h.getHr());
                    break;
                case DATA_BT:

                    LoadBtBean bt = (LoadBtBean) bean;

                    jsonObj.putOpt(DataKey.TEMP, bt.getTemp());
                    break;

                case DATA_ECG:

                    LoadECGBean ecg = (LoadECGBean) bean;

                    // ECG puts six fields into the body, including the wave. Only rr, hr and hrv
                    // also appear in its default header pairs.
                    jsonObj.putOpt(DataKey.DURATION, ecg.getDuration());
                    jsonObj.putOpt(DataKey.HR, ecg.getHr());
                    jsonObj.putOpt(DataKey.RR, ecg.getRr());
                    jsonObj.putOpt(DataKey.HRV, ecg.getHrv());
                    jsonObj.putOpt(DataKey.MOOD, ecg.getMood());
                    jsonObj.putOpt(DataKey.WAVE, ecg.getWave());
                    break;
                case DATA_BG:

                    LoadBgBean bg = (LoadBgBean) bean;

                    jsonObj.putOpt(DataKey.BG, bg.getValue());
                    break;
            }

            return jsonObj.toString();

        } catch (JSONException e) {

            // A JSONException yields an empty string, which callers still pack; with a header it
            // becomes a zero-length body.
            e.printStackTrace();

            return "";
        }
    }


    /**
     * 为bean对象添加默认的头信息
     *
     * @param dataFile
     * @param bean
     * @param data
     * @return
     */
    private static byte[] addHeaderFileDefault(DataFile dataFile, LoadBean bean, String data) {

        DataPair dataPair1, dataPair2, dataPair3;

        switch (dataFile) {
            case DATA_BP:

                LoadBpBean bp = (LoadBpBean) bean;

                // Units are appended as text, e.g. hr 72 becomes "72bpm" and sbp 120 becomes
                // "120mmHg", while the JSON body keeps the bare numbers.
                dataPair1 = DataPair.create(DataKey.DESC_HR, bp.getHr() + "bpm");
                dataPair2 = DataPair.create(DataKey.DESC_SBP, bp.getSbp() + "mmHg");
                dataPair3 = DataPair.create(DataKey.DESC_DBP, bp.getDbp() + "mmHg");

                return addHeaderFile(dataFile, data, dataPair1, dataPair2, dataPair3);

            case DATA_SPO2:

                LoadSpO2Bean bo = (LoadSpO2Bean) bean;

                dataPair1 = DataPair.create(DataKey.DESC_HR, bo.getHr() + "bpm");
                dataPair2 = DataPair.create(DataKey.DESC_SPO2, bo.getValue() + "%");

                return addHeaderFile(dataFile, data, dataPair1, dataPair2);
            case DATA_BT:

                LoadBtBean bt = (LoadBtBean) bean;

                double temp = bt.getTemp();

                dataPair1 = DataPair.create(DataKey.DESC_TEMP, temp + "\u2103");

                return addHeaderFile(dataFile, data, dataPair1);

            case DATA_ECG:

                LoadECGBean ecg = (LoadECGBean) bean;

                // The ECG pairs carry rr and hrv as bare numbers through String.valueOf, with no
                // unit.
                dataPair1 = DataPair.create(DataKey.DESC_BR, String.valueOf(ecg.getRr()));
                dataPair2 = DataPair.create(DataKey.DESC_HR, ecg.getHr() + "bpm");
                dataPair3 = DataPair.create(DataKey.DESC_HRV, String.valueOf(ecg.getHrv()));

                return addHeaderFile(dataFile, data, dataPair1, dataPair2, dataPair3);

            case DATA_BG:

                LoadBgBean bg = (LoadBgBean) bean;

                double value = bg.getValue();

                // A double always prints with a decimal point, so a value of 5 becomes "5.0mmol/L"
                // and 5.6 becomes "5.6mmol/L".
                dataPair1 = DataPair.create(DataKey.DESC_BG, value + "mmol/L");

                return addHeaderFile(dataFile, data, dataPair1);
        }

        // Reached only for a DataFile with no case above; it returns the bare JSON bytes without a
        // header.
        return getBytes(data);
    }

    /**
     * 给数据添加头信息，返回 byte 数据
     *
     * @param dataFile  数据对应的类型
     * @param data      数据的内容
     * @param dataPairs 数据头部
     * @return
     */
    private static byte[] addHeaderFile(DataFile dataFile, String data, DataPair... dataPairs) {

        // Bytes are gathered in a boxed list because the total size is known only after every pair
        // is encoded; the list is copied into a byte array at the end.
        List<Byte> list = new ArrayList<>();

        /*
          数据组成格式：
          1个字节(int 8) 长度(lenHeadType)
          lenHeadType个字节 头文件类型(type) eg: bo
           接下来的4个字节（int 32）为 数据内容(data）的长度（lenData）
           1个字节（int 8）数组(dataPairs) 的大小
           然后每个 dataPair 依次为：
           1个字节（int 8）lenKey    dataPairs[n].first 占用的byte大小
           1个字节（int 8）lenValue  dataPairs[n].second 占用的byte大小
           lenKey 个字节             dataPairs[n].first 的内容
           lenValue 个字节           dataPairs[n].second 的内容
           最后为 data 数据主体
         */

        //head type
        String headType = dataFile.headType;
        int lenHeadType = headType.length();
        byte byteLenHeadType = (byte) lenHeadType;

        //第一个字节
        list.add(byteLenHeadType);

        // 头文件类型
        byte[] bytesHeadType = getBytes(headType);

        for (byte b : bytesHeadType) {
            list.add(b);
        }

        //data data len
        int lenData = data.length();
        // The four-byte field holds data.length(), the JSON's character count, written most
        // significant byte first.
        byte[] bytesLenData = intToByteArray(lenData);

        for (byte b : bytesLenData) {
            list.add(b);
        }

        //header
        int lenArray = dataPairs.length;
        byte byteLenArray = (byte) lenArray;

        list.add(byteLenArray);

        for (DataPair<String, String> pair : dataPairs) {

            byte[] bytesKey = getBytes(pair.first);
            byte[] bytesValue = getBytes(pair.second);

            // Each pair writes both one-byte lengths before both contents, so a reader can find
            // where the value starts from the key length.
            byte byteLenKey = (byte) bytesKey.length;
            list.add(byteLenKey);

            byte byteLenValue = (byte) bytesValue.length;
            list.add(byteLenValue);

            for (byte b : bytesKey) {

                list.add(b);
            }

            for (byte b : bytesValue) {

                list.add(b);
            }
        }

        // data
        byte[] bytesData = getBytes(data);

        for (byte b : bytesData) {
            list.add(b);
        }

        // Total size is 1 + type bytes + 4 + 1 + for each pair (2 + key bytes + value bytes) +
        // body bytes. For example, a 2-byte type, one pair with a 4-byte key and a 7-byte value,
        // and a 40-byte body give 1+2+4+1+13+40 = 61.
        int size = list.size();

        byte[] dataHeader = new byte[size];

        for (int i = 0; i < size; i++) {
            dataHeader[i] = list.get(i);
        }

        return dataHeader;
    }

    /**
     * 将 int 转为 4个字节表示的数据，高位在前
     *
     * @param i
     * @return
     */
    private static byte[] intToByteArray(int i) {

        byte[] result = new byte[4];
        // Most significant byte first: 300 gives 0x00, 0x00, 0x01, 0x2C.
        result[0] = (byte) ((i >> 24) & 0xFF);
        result[1] = (byte) ((i >> 16) & 0xFF);
        result[2] = (byte) ((i >> 8) & 0xFF);
        result[3] = (byte) (i & 0xFF);

        return result;
    }

    /**
     * 获取String的Byte(兼容4.4以下)
     *
     * @param data
     * @return
     */
    public static byte[] getBytes(String data) {

        // StandardCharsets exists from KitKat (API 19); older levels use the charset looked up by
        // name, and both encode as UTF-8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            return data.getBytes(StandardCharsets.UTF_8);
        } else {
            return data.getBytes(UTF_8);
        }
    }

    /**
     * Decodes with the same charset choice as getBytes, but unlike getBytes it is an instance
     * method.
     */
    public String getString(byte[] bytes) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new String(bytes, StandardCharsets.UTF_8);
        } else {
            return new String(bytes, UTF_8);
        }
    }
}
