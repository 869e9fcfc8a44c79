/*
 * Callback interface for a socket client: it reports whether an upload succeeded (with the
 * uploaded bean) or failed, how device activation and initialization went, when the device is
 * frozen, and when the socket disconnects.
 */
package lib.linktop.intf;

import lib.linktop.obj.LoadBean;

/**
 * 主人博士平台 v2 socket 交互内容
 */
public interface OnCssSocketRunningListener {

    void onDataUploadSuccess(LoadBean loadBean);

    void onDataUploadFail();

    /*--- 设备激活 ----- */

    void onActivating();

    void onActiveSuccess();

    void onActiveFail(String msg);

    void onFreeze();

    void onInitializeSuccess();

    void onInitializeFail(String msg);


    /* ----- socket 已断开 -------- */
    void onSocketDisconnect();
}
