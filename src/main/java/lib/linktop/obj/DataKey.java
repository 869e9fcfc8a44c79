/*
 * Holds the string keys used when uploading to the server. There are identity and timestamp keys,
 * short keys for each measurement and pulse metric, and a separate group of longer label strings.
 * The class holds no state; callers use the constants as field names.
 */
package lib.linktop.obj;

/**
 *  上传服务器数据时使用的key
 */
public class DataKey {

    // 帐号 ID、设备 ID、时间戳
    public static final String MEMBER_ID = "member_id";
    public static final String DEVICE_ID = "device_id";

    public static final String TS = "ts";



    /* --------------- 测量值 ---------------- */

    public static final String DBP = "dp";
    public static final String SBP = "sp";
    public static final String HR = "hr";
    public static final String OX = "ox";
    public static final String TEMP = "temp";
    public static final String BG = "bg";

    // 脉象信息
    public static final String DURATION = "duration";   // 时间长度
    public static final String RR = "rr";
    /**
     * The key string is "rr_max", even though the constant is named R2R.
     */
    public static final String R2R = "rr_max";
    public static final String HRV = "hrv";
    public static final String MOOD = "mood";
    public static final String hb = "hb";
    public static final String stress = "stress";       // 心脏压力
    public static final String WAVE = "wave";
    /*---------------上传博士时的 key-------------------*/
    public static final String DESC_TEMP = "temperature";
    public static final String DESC_DBP = "DBP";
    public static final String DESC_SBP = "SBP";
    public static final String DESC_HR = "HR";
    public static final String DESC_SPO2 = "SpO\u2082";
    public static final String DESC_BR = "BR";
    public static final String DESC_HRV = "HRV";
    public static final String DESC_BG = "BG";

}
