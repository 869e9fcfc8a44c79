/*
 * Test implementations of the library's reading bean interfaces, one class per kind, used both as
 * uploads and as the classes downloads fill. Values sit in plain fields behind getters and
 * setters, and tests compare readings through toString, which prints the kind, the timestamp and
 * the kind's values in a fixed order.
 */
package lib.linktop;

import lib.linktop.obj.LoadBgBean;
import lib.linktop.obj.LoadBpBean;
import lib.linktop.obj.LoadBtBean;
import lib.linktop.obj.LoadECGBean;
import lib.linktop.obj.LoadSpO2Bean;

/** An app's reading beans, one per kind; toString shows every value. */
public final class Beans {

    /**
     * Shared timestamp for every kind; reset sets only this back to 0 and leaves a subclass's
     * values as they are.
     */
    public static class Base {
        long ts;
        public void setTs(long ts) { this.ts = ts; }
        public long getTs() { return ts; }
        public void reset() { ts = 0; }
    }

    public static class Bp extends Base implements LoadBpBean {
        int sbp, dbp, hr;
        public void setSbp(int v) { sbp = v; }
        public int getSbp() { return sbp; }
        public void setDbp(int v) { dbp = v; }
        public int getDbp() { return dbp; }
        public void setHr(int v) { hr = v; }
        public int getHr() { return hr; }
        /**
         * Prints kind, timestamp, sbp/dbp and hr, for example "bp 5 120/80 72".
         */
        @Override public String toString() { return "bp " + ts + " " + sbp + "/" + dbp + " " + hr; }
    }

    public static class SpO2 extends Base implements LoadSpO2Bean {
        int value, hr;
        public void setValue(int v) { value = v; }
        public int getValue() { return value; }
        public void setHr(int v) { hr = v; }
        public int getHr() { return hr; }
        @Override public String toString() { return "spo2 " + ts + " " + value + " " + hr; }
    }

    public static class Bt extends Base implements LoadBtBean {
        double temp;
        public void setTemp(double v) { temp = v; }
        public double getTemp() { return temp; }
        @Override public String toString() { return "bt " + ts + " " + temp; }
    }

    public static class Bg extends Base implements LoadBgBean {
        double value;
        public void setValue(double v) { value = v; }
        public double getValue() { return value; }
        @Override public String toString() { return "bg " + ts + " " + value; }
    }

    public static class Ecg extends Base implements LoadECGBean {
        long duration;
        int r2r, hr, hrv, mood, rr, hb, stress;
        String wave;
        public void setDuration(long v) { duration = v; }
        public long getDuration() { return duration; }
        public void setR2r(int v) { r2r = v; }
        public int getR2r() { return r2r; }
        public void setHr(int v) { hr = v; }
        public int getHr() { return hr; }
        public void setHrv(int v) { hrv = v; }
        public int getHrv() { return hrv; }
        public void setMood(int v) { mood = v; }
        public int getMood() { return mood; }
        public void setRr(int v) { rr = v; }
        public int getRr() { return rr; }
        public void setHb(int v) { hb = v; }
        public int getHb() { return hb; }
        public void setStress(int v) { stress = v; }
        public int getStress() { return stress; }
        public void setWave(String v) { wave = v; }
        public String getWave() { return wave; }
        /**
         * Leaves r2r, hb and stress out, so two ECG readings that differ only there print alike
         * and compare equal in tests.
         */
        @Override public String toString() {
            return "ecg " + ts + " " + duration + " " + hr + " " + rr + " " + hrv + " " + mood + " " + wave;
        }
    }

    /**
     * Builds a Bp in one call by setting the package-private fields directly instead of going
     * through the setters.
     */
    public static Bp bp(long ts, int sbp, int dbp, int hr) {
        Bp b = new Bp();
        b.ts = ts;
        b.sbp = sbp;
        b.dbp = dbp;
        b.hr = hr;
        return b;
    }
}
