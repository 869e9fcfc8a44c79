/* Stand-in for the device socket module's callback (see stubs/ in README.md). */
package com.linktop_dev.API.Interface;

public interface DevCssHealthyCB {

    void onDev_Healthy_UploadSuccess();

    void onDev_Healthy_UploadFail();

    void onDev_Active_Doing();

    void onDev_Active_Success();

    void onDev_Active_Fail(String reason, String errorCode);

    void onDev_Active_Cancel();

    void onDev_Initialize_Success();

    void onDev_Initialize_Fail(String reason, String errorCode);

    void onDev_Socket_Disconnect();
}
