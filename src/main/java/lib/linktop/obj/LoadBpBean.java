/*
 * Blood pressure upload bean holding sbp, dbp and hr integers.
 */
package lib.linktop.obj;

/**
 *  上传历史数据到服务器时的血压数据 bean
 */
public interface LoadBpBean extends LoadBean {

    void setSbp(int sbp);

    int getSbp();

    void setDbp(int dbp);

    int getDbp();

    void setHr(int hr);

    int getHr();
}
