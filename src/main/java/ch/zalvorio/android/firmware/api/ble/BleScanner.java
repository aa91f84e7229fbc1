/*
 * Runs a timed Bluetooth LE scan and reports the devices it finds through a promise. start()
 * checks the adapter, the LE feature and (on API 23+) the coarse location permission, then stores
 * the deferred and begins scanning. On API 21+ it uses BluetoothLeScanner; on older versions it
 * uses the adapter's LeScanCallback and decodes the raw advertising record itself. Both paths feed
 * the synchronized handleScanResult, which merges results per address into the devices map. A
 * handler message posted scanTime seconds later stops the scan and calls finish, which resolves
 * with the filtered devices and clears the deferred.
 */
package ch.zalvorio.android.firmware.api.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import ch.zalvorio.android.promise.AndroidPromise;
import ch.zalvorio.firmware.api.ble.BleError;
import ch.zalvorio.firmware.api.ble.BleScannedDevice;
import ch.zalvorio.log.Log;
import ch.zalvorio.promise.Deferred;
import ch.zalvorio.promise.Promise;
import ch.zalvorio.promise.StartCallback;
import ch.zalvorio.util.CollectionHelpers;
import ch.zalvorio.util.Function;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public class BleScanner {
	/**
	 * Advertising data type codes; the legacy decoder below reads only the name and service UUID
	 * types, and every other type falls to the default case and is skipped by its length.
	 */
	private static final int LEADV_DATA_TYPE_FLAGS = 0x01;
	private static final int LEADV_DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
	private static final int LEADV_DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
	private static final int LEADV_DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
	private static final int LEADV_DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
	private static final int LEADV_DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
	private static final int LEADV_DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
	private static final int LEADV_DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
	private static final int LEADV_DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;
	private static final int LEADV_DATA_TYPE_TX_POWER_LEVEL = 0x0A;
	private static final int LEADV_DATA_TYPE_SERVICE_DATA = 0x16;
	private static final int LEADV_DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;


	private final List<String> serviceFilter;
	private final Context context;
	/**
	 * Scan duration in seconds; it is multiplied by 1000 when the stop message is posted.
	 */
	private final int scanTime;
	/**
	 * Created in start() with the no-argument Handler constructor, so it binds to the looper of
	 * the thread that runs the start callback.
	 */
	private Handler scanHandler = null;

	/**
	 * Non-null only while a scan is running; progress and the final resolve go through it.
	 */
	private Deferred<List<BleScannedDevice>, BleError, BleScannedDevice> deferred;
	/**
	 * Keyed by device address. finish does not clear it, so a later start() on the same instance
	 * still holds devices from earlier scans.
	 */
	private Map <String, BleScannedDevice> devices = new HashMap<>();

	public BleScanner(Context context, int scanTime, List<String> serviceUuidFilter) {
		this.context = context;
		this.scanTime = scanTime;
		this.serviceFilter = serviceUuidFilter;
	}

	/**
	 * Merges one advertisement into the stored entry for its address and emits progress only when
	 * something changed. Example: stored services [180F], new advert [180A] gives union [180A,
	 * 180F], so added = {180A}, the entry is replaced and progress fires; the same advert again
	 * adds nothing, so nothing is emitted.
	 */
	private synchronized void handleScanResult(final BluetoothDevice device, final @Nullable String name, final List<String> service_uuids)
	{
		String addr;
		boolean change = false;
		addr = device.getAddress();
		BleScannedDevice dev = devices.get(addr);
		if (dev == null) {
			// Sorts a copy so the caller's list is left unchanged and stored service lists keep a
			// stable order.
			List<String> sorted_uuids = new ArrayList<>(service_uuids);
			Collections.sort(sorted_uuids);
			dev = new BleScannedDevice(addr, name, sorted_uuids);
			change = true;
		} else {
			Set<String> uuids = new HashSet<>(dev.services);
			uuids.addAll(service_uuids);

			List<String> sorted_uuids = new ArrayList<>(uuids);
			Collections.sort(sorted_uuids);

			// A null name keeps the stored name, so an advert without a name does not erase one
			// seen earlier.
			BleScannedDevice nDev = new BleScannedDevice(dev.address, (name == null) ? dev.name : name, sorted_uuids);

			Set<String> added = new HashSet<>(nDev.services);
			added.removeAll(dev.services);

			if (added.size() > 0) {
				change = true;
			}
			Set<String> removed = new HashSet<>(dev.services);
			removed.removeAll(nDev.services);
			if ((nDev.name != null && !nDev.name.equals(dev.name)) || (removed.size() > 0)) {
				change = true;
			}
			dev = nDev;
		}
		if (change) {
			devices.put(addr, dev);
			// Progress is sent only while a scan is live and only for devices that pass the
			// service filter.
			if (deferred != null && dev.filter(serviceFilter)) {
				deferred.progress(dev);
			}
		}
	}

	/**
	 * With resolve true, resolves the live deferred with the stored devices; the mapping function
	 * returns null for devices that fail the filter.
	 */
	private synchronized void finish(boolean resolve) {
		if ((deferred != null) && resolve) {
			deferred.resolve(CollectionHelpers.transform(devices.values(),
					new Function<BleScannedDevice, BleScannedDevice>() {
						@Override
						public BleScannedDevice apply(BleScannedDevice bleScannedDevice) {
							return (!bleScannedDevice.filter(serviceFilter))? null: bleScannedDevice;
						}
					},
					new ArrayList<BleScannedDevice>(devices.size())
			));
		}
		// Clearing the deferred stops later scan callbacks from sending progress.
		deferred = null;
		if (scanHandler != null) {
			// Removes the pending stop runnable, which was posted with this scanner as its token.
			scanHandler.removeCallbacksAndMessages(this);
		}
	}

	/**
	 * Rejects with NO_BLE when there is no adapter or LE feature, BLE_OFF when Bluetooth is
	 * disabled, and NO_COARSE_LOCATION_PERM when the permission is missing on API 23+.
	 */
	public Promise<List<BleScannedDevice>, BleError, BleScannedDevice> start() {
		return new AndroidPromise<>(new StartCallback<List<BleScannedDevice>, BleError, BleScannedDevice>() {
			@Override
			public void start(final Deferred<List<BleScannedDevice>, BleError, BleScannedDevice> target) {
				final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				final PackageManager pm = BleScanner.this.context.getPackageManager();
				if ((bluetoothAdapter != null) && pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
					if (!bluetoothAdapter.isEnabled()) {
						target.reject(new BleError(BleError.ErrorCode.BLE_OFF));
					} else {
						scanHandler = new Handler();
						if (Build.VERSION.SDK_INT >= 21) {
							if ((Build.VERSION.SDK_INT >= 23) && (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
								target.reject(new BleError(BleError.ErrorCode.NO_COARSE_LOCATION_PERM));
							} else {
								// Set before startScan so the first results can already report
								// progress.
								deferred = target;
								final BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
								final ScanCallback scanCallback = new ScanCallback() {
									@TargetApi(21)
									@Override
									public void onScanResult(final int callbackType, final ScanResult result) {
										// Results without a scan record are logged and dropped.
										if (result.getScanRecord() != null) {
											List<ParcelUuid> serv_uuids = result.getScanRecord().getServiceUuids();
											// Android returns null here when the advert lists no
											// service UUIDs.
											if (serv_uuids == null) {
												serv_uuids = Collections.emptyList();
											}
											handleScanResult(result.getDevice(), result.getScanRecord().getDeviceName(), CollectionHelpers.transform(serv_uuids, new Function<ParcelUuid, String>() {
												@Override
												public String apply(ParcelUuid parcelUuid) {
													return parcelUuid.toString();
												}
											}, new ArrayList<String>()));
										} else {
											Log.d(String.format("discarding %s due to missing ScanRecord", result.getDevice().getAddress()));
										}
									}

									@TargetApi(21)
									@Override
									public void onBatchScanResults(final List<ScanResult> results) {
										for (final ScanResult result : results) {
											// Batched results are replayed one by one through the
											// single-result path with callback type 0.
											onScanResult(0, result);
										}
									}

									@Override
									public void onScanFailed(final int errorCode) {
										// Rejects through the stored deferred, then finish(false)
										// clears it without resolving.
										if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
											deferred.reject(new BleError(BleError.ErrorCode.ALREADY_STARTED));
										} else {
											deferred.reject(new BleError(BleError.ErrorCode.INTERNAL_ERROR));
										}
										finish(false);
									}
								};
								// No scan filters are passed, so every device is reported; service
								// filtering happens later through serviceFilter.
								scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
								// Stops the scan after scanTime seconds; for example, scanTime 10
								// schedules the stop 10000 ms after the current uptime.
								scanHandler.postAtTime(new Runnable() {
									@RequiresApi(api = 21)
									@Override
									public void run() {
										scanner.stopScan(scanCallback);
										finish(true);
									}
								}, BleScanner.this, SystemClock.uptimeMillis() + scanTime * 1000);
							}
						} else {
							final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
								@Override
								public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
									// Each advertising structure is a length byte, then a type
									// byte, then length - 1 payload bytes.
									final ByteBuffer bb = ByteBuffer.wrap(scanRecord);
									final ArrayList<String> service_uuids = new ArrayList<>();
									String localName = null;

									// first: lets decode advertising record
									try {
										while (bb.hasRemaining()) {
											// Masked to read the byte as unsigned, 0 to 255.
											final int record_len = bb.get() & 0xFF;
											if (record_len == 0) {
												// a zero length marks the end of the significant part
												break;
											}
											final int record_type = bb.get() & 0xFF;
											// Counts the payload bytes still unread; each case
											// lowers it by what it consumes, and any rest is
											// skipped below.
											int payloadLength = record_len - 1;
											switch (record_type) {
												case LEADV_DATA_TYPE_LOCAL_NAME_SHORT:
												case LEADV_DATA_TYPE_LOCAL_NAME_COMPLETE: {
													// The whole payload is read as UTF-8, so the count
													// drops to zero.
													byte[] localNameB = new byte[payloadLength];
													bb.get(localNameB);
													payloadLength = 0;
													try {
														localName = new String(localNameB, "utf-8");
													} catch (UnsupportedEncodingException ignored) {
													}
													break;
												}
												case LEADV_DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
												case LEADV_DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE: {
													byte[] uuid16 = new byte[2];
													while (payloadLength >= uuid16.length) {
														bb.get(uuid16);
														// UUIDs arrive little-endian, so the bytes are printed
														// in reverse. For example, 0F 18 gives "180F".
														service_uuids.add(String.format("%02X%02X", uuid16[1] & 0xFF, uuid16[0] & 0xFF));
														payloadLength -= uuid16.length;
													}
													break;
												}
												case LEADV_DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
												case LEADV_DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE: {
													byte[] uuid32 = new byte[4];
													while (payloadLength >= uuid32.length) {
														bb.get(uuid32);
														// Bytes are reversed as in the 16-bit case; for
														// example, 01 02 03 04 gives "04030201".
														service_uuids.add(String.format("%02X%02X%02X%02X", uuid32[3] & 0xFF, uuid32[2] & 0xFF, uuid32[1] & 0xFF, uuid32[0] & 0xFF));
														payloadLength -= uuid32.length;
													}
													break;
												}
												case LEADV_DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
												case LEADV_DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE: {
													byte[] uuid128 = new byte[16];
													while (payloadLength >= uuid128.length) {
														bb.get(uuid128);
														// Bytes are reversed and grouped 8-4-4-4-12 to form
														// the usual UUID string.
														service_uuids.add(String.format("%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",
																uuid128[15] & 0xFF, uuid128[14] & 0xFF, uuid128[13] & 0xFF, uuid128[12] & 0xFF,
																uuid128[11] & 0xFF, uuid128[10] & 0xFF, uuid128[9] & 0xFF, uuid128[8] & 0xFF,
																uuid128[7] & 0xFF, uuid128[6] & 0xFF, uuid128[5] & 0xFF, uuid128[4] & 0xFF,
																uuid128[3] & 0xFF, uuid128[2] & 0xFF, uuid128[1] & 0xFF, uuid128[0] & 0xFF
														));
														payloadLength -= uuid128.length;
													}
													break;
												}
												default:
													break;
											}
											// Skips leftover or unknown payload. For example, a
											// 16-bit UUID list with length byte 4 has 3 payload
											// bytes: one UUID is read and the last byte is skipped
											// here.
											if (payloadLength > 0) {
												bb.get(new byte[payloadLength]);
											}
										}
									} catch (BufferUnderflowException ignored) {
										// aborting decoding on a broken packet layout
									}

									// Runs even after an underflow, so a name and UUIDs decoded
									// before the broken structure are still recorded.
									handleScanResult(device, localName, service_uuids);
								}
							};

							BleScanner.this.deferred = target;
							// When the legacy scan cannot start, the promise is rejected at once
							// and no stop message is posted.
							if (!bluetoothAdapter.startLeScan(leScanCallback)) {
								deferred.reject(new BleError(BleError.ErrorCode.INTERNAL_ERROR));
								deferred = null;
							} else {
								scanHandler.postAtTime(new Runnable() {
									@Override
									public void run() {
										bluetoothAdapter.stopLeScan(leScanCallback);
										finish(true);
									}
								}, BleScanner.this, SystemClock.uptimeMillis() + scanTime * 1000);
							}
						}
					}
				} else {
					// Reached when there is no Bluetooth adapter or the device lacks the LE
					// feature.
					target.reject(new BleError(BleError.ErrorCode.NO_BLE));
				}
			}
		});
	}

}
