package ch.zalvorio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the device's Bluetooth LE side, for tests: puts a DeviceStandIn behind
 * Robolectric's GATT shadow. The byte-stream service 00004200 has 00004202 (phone to device,
 * write without response) and 00004201 (device to phone, notify, with the 00002902 descriptor).
 * Robolectric calls the GATT callback inline; as on a phone, the callbacks reach the code here on
 * one thread of their own, in order. The device's bytes go out in notifications of at most 20.
 */
public class BleGattStandIn {
    public static final UUID SERVICE = UUID.fromString("00004200-F366-40B2-AC37-70CCE0AA83B1");
    public static final UUID TO_PHONE = UUID.fromString("00004201-F366-40B2-AC37-70CCE0AA83B1");
    public static final UUID TO_DEVICE = UUID.fromString("00004202-F366-40B2-AC37-70CCE0AA83B1");
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Every GATT connection to address reaches device. */
    public static void attach(final String address, final DeviceStandIn device) {
        BluetoothDevice bt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(bt).setGattConnectionInterceptor(gatt -> connect(gatt, address, device));
    }

    private static void connect(final BluetoothGatt gatt, String address, final DeviceStandIn device) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        final BluetoothGattCallback code = shadow.getGattCallback();
        final ExecutorService callbacks = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "GATT callbacks");
            t.setDaemon(true);
            return t;
        });

        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic toPhone = new BluetoothGattCharacteristic(TO_PHONE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        toPhone.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic toDevice = new BluetoothGattCharacteristic(TO_DEVICE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(toPhone);
        service.addCharacteristic(toDevice);

        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                callbacks.execute(() -> code.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                callbacks.execute(() -> code.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                callbacks.execute(() -> code.onDescriptorWrite(g, descriptor, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                device.receive(characteristic.getValue().clone());
                callbacks.execute(() -> code.onCharacteristicWrite(g, characteristic, status));
            }
        });
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(toPhone);
        device.connect(bytes -> {
            // Each notification carries at most 20 bytes, whatever the MTU. On a phone, 20 bytes
            // is the limit only at the default MTU of 23; once a larger MTU has been negotiated, a
            // notification can carry up to the MTU minus 3 bytes.
            for (int ofs = 0; ofs < bytes.length; ofs += 20) {
                final byte[] chunk = Arrays.copyOfRange(bytes, ofs, Math.min(bytes.length, ofs + 20));
                callbacks.execute(() -> {
                    toPhone.setValue(chunk);
                    code.onCharacteristicChanged(gatt, toPhone);
                });
            }
        });
        shadow.notifyConnection(address);
    }
}
