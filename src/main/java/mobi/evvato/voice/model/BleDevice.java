/*
 * BLE scan entry keyed by MAC address. Equality and hashing use only the MAC, so a set holds one
 * entry per device whatever its rssi, and the creation time drives a 10-second expiry.
 */
package mobi.evvato.voice.model;

public class BleDevice {
    private String mac;
    private String rssi;
    private long time;


    public BleDevice(String mac, String rssi) {
        this.mac = mac;
        this.rssi = rssi;
        this.time = System.currentTimeMillis();
    }

    /**
     * True once more than 10000 ms have passed since construction; at exactly 10 s the entry still
     * counts as fresh.
     */
    public boolean isExpired() {
        if (System.currentTimeMillis() - time > 10000) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BleDevice bleDevice = (BleDevice) o;

        if (!mac.equals(bleDevice.mac))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return mac.hashCode();
    }

    public String getMac() {
        return mac;
    }

    public String getRssi() {
        return rssi;
    }
}
