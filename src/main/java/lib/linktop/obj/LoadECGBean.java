/*
 * ECG upload bean. It holds a long duration, integer metrics (r2r, hr, hrv, mood, rr, hb, stress)
 * and the waveform as a String, plus the inherited timestamp.
 */
package lib.linktop.obj;

/**
 *  上传历史数据到服务器时的心电数据 bean
 */
public interface LoadECGBean extends LoadBean {

    void setDuration(long duration);

    long getDuration();

    void setR2r(int r2r);

    int getR2r();

    void setHr(int hr);

    int getHr();

    void setHrv(int hrv);

    int getHrv();

    void setMood(int mood);

    int getMood();

    void setRr(int rr);

    int getRr();

    void setHb(int hb);

    int getHb();

    void setStress(int stress);

    int getStress();

    void setWave(String wave);

    String getWave();
}
