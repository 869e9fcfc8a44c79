package lib.linktop.obj;

/**
 * Kinds of health reading: headType is written into the upload header, usage is the platform's
 * file category sent with each upload and range query.
 */
public enum DataFile {

    DATA_BP("bp", "hm_bp"),
    DATA_SPO2("bo", "hm_spo2"),
    DATA_BT("bt", "hm_bt"),
    DATA_ECG("ecg", "hm_ecg"),
    DATA_BG("bg", "hm_bg");

    public final String headType;
    public final String usage;

    DataFile(String headType, String usage) {
        this.headType = headType;
        this.usage = usage;
    }
}
