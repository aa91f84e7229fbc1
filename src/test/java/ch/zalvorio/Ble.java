package ch.zalvorio;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import ch.zalvorio.android.firmware.api.link.config.ZalvorioBleByteStreamTransmissionConfig;
import ch.zalvorio.stubs.BleGattStandIn;
import ch.zalvorio.stubs.DeviceStandIn;

/**
 * Bluetooth on, and a device stand-in behind an address.
 */
public class Ble {
    public static DeviceStandIn device(String address) {
        DeviceStandIn device = standIn();
        BleGattStandIn.attach(address, device);
        return device;
    }

    /** Bluetooth on, and a device stand-in with the link settings of the default config. */
    public static DeviceStandIn standIn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ZalvorioBleByteStreamTransmissionConfig config = new ZalvorioBleByteStreamTransmissionConfig();
        DeviceStandIn device = new DeviceStandIn(config.SYNC_LENGTH, config.SEQ_NUM_HISTORY_LENGTH, "/fw", 48, 2);
        device.putResource("/info", "{\"name\":\"pump\",\"rev\":3}");
        return device;
    }
}
