/* Stand-in for the device socket module (see stubs/ in README.md): a health monitor's connection to
 * the in-memory CSSPlatform, which knows the device from its first init. */
package com.linktop_dev.CSSUtil;

import android.app.Application;

import com.linktop.API.CSSPlatform;
import com.linktop_dev.API.Interface.DevCssHealthyCB;

public class CSSUtil {

    private static CSSUtil instance;

    private String devId;
    private DevCssHealthyCB cb;

    /** The one instance, made if there is none. */
    public static synchronized CSSUtil newInstance() {
        if (instance == null) {
            instance = new CSSUtil();
        }
        return instance;
    }

    /** Drops the connection and the instance; its callback hears of the disconnection. */
    public static void destroy() {
        CSSUtil old;
        synchronized (CSSUtil.class) {
            old = instance;
            instance = null;
        }
        if (old != null && old.cb != null) {
            old.cb.onDev_Socket_Disconnect();
        }
    }

    public void init(Application app, String devId, String devKey, String host, int port, boolean debug,
                     DevCssHealthyCB cb) {
        this.cb = cb;
        if (CSSPlatform.connectDevice(devId, devKey)) {
            this.devId = devId;
            cb.onDev_Initialize_Success();
        } else {
            cb.onDev_Initialize_Fail("device key does not match", "403");
        }
    }

    public boolean getDevActiveState() {
        return devId != null && CSSPlatform.isActive(devId);
    }

    public boolean activeDev(String host, String otp, String token) {
        if (devId == null) {
            return false;
        }
        cb.onDev_Active_Doing();
        return CSSPlatform.activate(devId, otp, token);
    }

    public void dev_startUploadHealthyData(int n, String memberId, String usage, byte[] data) {
        if (cb == null) {
            return;
        }
        if (devId != null && CSSPlatform.storeHealthFile(devId, memberId, usage, data)) {
            cb.onDev_Healthy_UploadSuccess();
        } else {
            cb.onDev_Healthy_UploadFail();
        }
    }
}
