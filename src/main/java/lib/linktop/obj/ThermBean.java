/*
 * An immutable thermometer reading whose two values are fixed by the constructor and read back
 * through getters.
 */
package lib.linktop.obj;

/**
 * One thermometer reading: timestamp in milliseconds and temperature.
 */
public class ThermBean {

    private final long ts;
    private final double temp;

    public ThermBean(long ts, double temp) {
        this.ts = ts;
        this.temp = temp;
    }

    public long getTs() {
        return ts;
    }

    public double getTemp() {
        return temp;
    }

    @Override
    public String toString() {
        // Prints both fields, for example ThermBean{ts=5, temp=36.6}.
        return "ThermBean{ts=" + ts + ", temp=" + temp + '}';
    }
}
