/*
 * Base contract for upload beans: a timestamp plus reset.
 */
package lib.linktop.obj;

/**
 *  上传服务器时使用的数据类型
 */
public interface LoadBean {

    void setTs(long ts);

    long getTs();

    void reset();
}
