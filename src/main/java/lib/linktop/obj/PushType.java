/*
 * Lists the push providers. Each constant's name string becomes the first element of the argument
 * string registerPush sends.
 */
package lib.linktop.obj;

/**
 * 上报推送相关参数到服务器的类型
 */
public enum PushType {

    J_PUSH("jpush"),
    XM_PUSH("xiaomi"),
    BD_PUSH("baidu"),
    GCM_PUSH("gcm");

    public final String name;

    PushType(String name) {
        this.name = name;
    }
}
