/*
 * Body temperature upload bean holding one double temperature.
 */
package lib.linktop.obj;

/**
 *  上传历史数据到服务器时的体温数据 bean
 */
public interface LoadBtBean extends LoadBean {

    void setTemp(double temp);

    double getTemp();

}
