/*
 * Blood oxygen upload bean holding an integer value and heart rate.
 */
package lib.linktop.obj;

/**
 *  上传历史数据到服务器时的血氧数据 bean
 */
public interface LoadSpO2Bean extends LoadBean {

    void setValue(int val);

    int getValue();

    void setHr(int hr);

    int getHr();
}
