/* Stand-in for the platform client's account calls (see stubs/ in README.md): each asks CSSPlatform
 * and reports the status to the listener before it returns. */
package com.linktop.account;

import android.content.Context;

import com.linktop.API.CSSPlatform;
import com.linktop.intf.OnAccountResultListener;

/**
 * Calls report only to the listener set beforehand, or their status is dropped; the constructor
 * ignores its arguments, and checkIsRegister reports 200 or 404.
 */
public class AccountInlet {

    private OnAccountResultListener listener;

    public AccountInlet(Context context, boolean is3rd) {
    }

    public void setOnAccountResultListener(OnAccountResultListener listener) {
        this.listener = listener;
    }

    private void report(String request, int status) {
        if (listener != null) {
            listener.onAccountResult(request, status);
        }
    }

    public void requestRegisterCode(String acc, String mobile, String extra) {
        report("requestRegisterCode", CSSPlatform.requestRegisterCode(acc));
    }

    public void register(String acc, String code, String psw) {
        report("register", CSSPlatform.register(acc, code, psw));
    }

    public void checkIsRegister(String acc, String mobile, String extra) {
        report("checkIsRegister", CSSPlatform.isRegistered(acc) ? 200 : 404);
    }

    public void reqLosePwd(String acc) {
        report("reqLosePwd", CSSPlatform.reqLosePwd(acc));
    }

    public void resetPwd(String acc, String code, String psw) {
        report("resetPwd", CSSPlatform.resetPwd(acc, code, psw));
    }
}
