/*
 * Plain holder for one device entry: its id string and a primary-bind flag. getDevList fills it,
 * treating field "p" equal to 1 as primary.
 */
package lib.linktop.obj;

public class Device {

    /**
     * Starts as an empty string, so an object built with the no-arg constructor has a non-null id
     * until a setter changes it.
     */
    private String devId = "";
    private boolean isPrimaryBind = false;

    public Device() {
        super();
    }

    public Device(String devId, boolean isPrimaryBind) {
        this.devId = devId;
        this.isPrimaryBind = isPrimaryBind;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public boolean isPrimaryBind() {
        return isPrimaryBind;
    }

    public void setPrimaryBind(boolean primaryBind) {
        isPrimaryBind = primaryBind;
    }

    @Override
    public String toString() {
        return "Device{" +
                "devId='" + devId + '\'' +
                ", isPrimaryBind=" + isPrimaryBind +
                '}';
    }
}
