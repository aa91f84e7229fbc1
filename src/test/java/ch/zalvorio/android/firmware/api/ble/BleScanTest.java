package ch.zalvorio.android.firmware.api.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import ch.zalvorio.Outcome;
import ch.zalvorio.android.firmware.api.channels.BleByteStreamChannel;
import ch.zalvorio.firmware.api.ble.BleError;
import ch.zalvorio.firmware.api.ble.BleScannedDevice;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BleScanTest {
    private static final String SERVICE = "00004200-F366-40B2-AC37-70CCE0AA83B1";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** An advertisement: flags, the byte-stream service and, when given, a local name. */
    private static ScanResult advertisement(String address, String name) {
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(advertisementBytes(name)), -60, 0);
    }

    private static byte[] advertisementBytes(String name) {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.writeBytes(new byte[]{2, 0x01, 0x06});
        UUID uuid = UUID.fromString(SERVICE);
        ByteBuffer le = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        adv.writeBytes(new byte[]{17, 0x07});
        adv.writeBytes(le.array());
        if (name != null) {
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            adv.writeBytes(new byte[]{(byte) (n.length + 1), 0x09});
            adv.writeBytes(n);
        }
        return adv.toByteArray();
    }

    private static ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    private Outcome<List<BleScannedDevice>, BleError, BleScannedDevice> scan() {
        return new Outcome<>(BleByteStreamChannel.scan(app, 2000));
    }

    private static void scanTimeEnds(Outcome<?, ?, ?> o) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        o.await();
    }

    @Test
    public void findsDevicesWithNamesAndServices() {
        scanner().addScanResult(advertisement("00:11:22:33:44:01", "pump"));
        scanner().addScanResult(advertisement("00:11:22:33:44:02", "fan"));
        Outcome<List<BleScannedDevice>, BleError, BleScannedDevice> o = scan();
        Outcome.idle();
        assertEquals(2, o.progress.size());
        scanTimeEnds(o);
        assertEquals(2, o.value.size());
        for (BleScannedDevice d : o.value) {
            assertEquals(d.address.endsWith("01") ? "pump" : "fan", d.name);
            assertEquals(Collections.singletonList(SERVICE.toLowerCase()), d.services);
        }
    }

    @Test
    public void aNameSeenLaterIsKept() {
        Outcome<List<BleScannedDevice>, BleError, BleScannedDevice> o = scan();
        Outcome.idle();
        for (ScanCallback cb : scanner().getScanCallbacks()) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement("00:11:22:33:44:03", null));
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement("00:11:22:33:44:03", "pump"));
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement("00:11:22:33:44:03", null));
        }
        Outcome.idle();
        assertEquals(2, o.progress.size());
        assertNull(o.progress.get(0).name);
        assertEquals("pump", o.progress.get(1).name);
        scanTimeEnds(o);
        assertEquals("pump", o.value.get(0).name);
    }

    /** Before API 21 the scanner decodes the raw advertisement itself. */
    @Test
    public void rawAdvertisementsGiveTheServiceUuid() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            Outcome<List<BleScannedDevice>, BleError, BleScannedDevice> o = scan();
            Outcome.idle();
            shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback()
                    .onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:04"), -60, advertisementBytes("pump"));
            scanTimeEnds(o);
            assertEquals("pump", o.value.get(0).name);
            assertEquals(Collections.singletonList(SERVICE), o.value.get(0).services);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    private BleError.ErrorCode refusal() {
        Outcome<List<BleScannedDevice>, BleError, BleScannedDevice> o = scan().await();
        return o.reason.code;
    }

    @Test
    public void refusesWhatCannotScan() {
        Outcome<List<BleScannedDevice>, BleError, BleScannedDevice> o = scan();
        Outcome.idle();
        ScanCallback failed = scanner().getScanCallbacks().iterator().next();
        failed.onScanFailed(ScanCallback.SCAN_FAILED_ALREADY_STARTED);
        assertEquals(BleError.ErrorCode.ALREADY_STARTED, o.await().reason.code);
        // The stack forgets a scan that failed.
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(failed);

        o = scan();
        Outcome.idle();
        scanner().getScanCallbacks().iterator().next().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertEquals(BleError.ErrorCode.INTERNAL_ERROR, o.await().reason.code);

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(BleError.ErrorCode.NO_COARSE_LOCATION_PERM, refusal());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(BleError.ErrorCode.BLE_OFF, refusal());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(BleError.ErrorCode.NO_BLE, refusal());
    }
}
