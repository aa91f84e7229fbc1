/*
 * Holds a scanned device's address, name and service list in final fields; the no-argument
 * constructor sets all three to null, and filter returns true for any list.
 */
package ch.zalvorio.firmware.api.ble;

import java.util.List;

public class BleScannedDevice {
    public final String address;
    public final String  name;
    public final List<String> services;

    public BleScannedDevice() {
        this(null, null, null);
    }

    public BleScannedDevice(String address, String name, List<String> services) {
        this.name = name;
        this.address = address;
        this.services = services;
    }

    public boolean filter(List<String> serviceFilter) {
        return true;
    }
}
