package lib.linktop.common;

import android.util.Log;

/**
 * Library log: writes through android.util.Log only while DEBUG is on (CssServerApi.init sets it).
 */
public final class LogU {

    public static boolean DEBUG = false;

    private LogU() {
    }

    public static void e(String tag, String msg) {
        if (DEBUG) {
            Log.e(tag, msg);
        }
    }

    public static void e(Class<?> clazz, String msg) {
        e(clazz.getSimpleName(), msg);
    }

    public static void w(String tag, String msg) {
        if (DEBUG) {
            Log.w(tag, msg);
        }
    }
}
