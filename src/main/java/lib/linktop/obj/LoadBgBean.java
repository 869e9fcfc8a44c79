/*
 * Blood glucose upload bean holding one double reading.
 */
package lib.linktop.obj;

/**
 *  上传历史数据到服务器时的血糖数据 bean
 */
public interface LoadBgBean extends LoadBean {

    void setValue(double val);

    double getValue();

}
