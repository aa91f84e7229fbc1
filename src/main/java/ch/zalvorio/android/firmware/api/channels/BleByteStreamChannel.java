/*
 * Scans for Bluetooth LE devices that advertise a byte-stream service, and opens a JSON REST
 * client over a byte-stream link to one of them by MAC address. Each connect overload fills in
 * defaults and forwards to the seven-argument connect, which alone does the work. The defaults are
 * BALANCED priority, the "client:pjt" client and a 5000 ms request timeout. The overloads typed
 * RestClient then take the client out of the BleChannelAssets result. That promise resolves when
 * the client reports it has connected, and is rejected when Bluetooth is missing or off, an
 * argument is invalid, or the client closes first.
 */
package ch.zalvorio.android.firmware.api.channels;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import ch.zalvorio.android.firmware.api.ble.BleScanner;
import ch.zalvorio.android.firmware.api.link.BleByteStreamTransmission;
import ch.zalvorio.android.firmware.api.link.StreamTransmission;
import ch.zalvorio.android.firmware.api.link.config.ZalvorioDevicePacketFactory;
import ch.zalvorio.android.firmware.api.rest.RestClientJsonTransfer;
import ch.zalvorio.android.promise.AndroidPromise;
import ch.zalvorio.firmware.api.ble.BleChannelAssets;
import ch.zalvorio.firmware.api.ble.BleConnectionPriorityManager;
import ch.zalvorio.firmware.api.ble.BleError;
import ch.zalvorio.firmware.api.ble.BleScannedDevice;
import ch.zalvorio.firmware.api.rest.RestClient;
import ch.zalvorio.promise.DefaultCatchCallback;
import ch.zalvorio.promise.Deferred;
import ch.zalvorio.promise.Promise;
import ch.zalvorio.promise.StartCallback;
import ch.zalvorio.promise.ThenTransform;

import java.util.Collections;
import java.util.List;

public class BleByteStreamChannel {
    public  static Promise<List<BleScannedDevice>, BleError, BleScannedDevice> scan(Context context, int milliseconds) {
        return scan(context, milliseconds, Collections.singletonList("00004200-F366-40B2-AC37-70CCE0AA83B1"));
    }

    /**
     * For example, 1500 ms gives (1500 + 999) / 1000 = 2 seconds, 1000 ms gives 1, and 0 gives 0.
     */
    public  static Promise<List<BleScannedDevice>, BleError, BleScannedDevice> scan(Context context, int milliseconds, List<String> byteStreamServiceUuids) {
        // BleScanner counts whole seconds; a part of a second is rounded up.
        BleScanner scanner = new BleScanner(context, (milliseconds + 999) / 1000, byteStreamServiceUuids);
        return scanner.start();
    }

    /**
     * Uses BALANCED priority and the "client:pjt" client, and yields only the RestClient, leaving
     * out the priority manager held in the assets.
     */
    public static Promise<RestClient, ConnectFailInfo, Void> connect(Context context, String MAC, StreamTransmission.Config transmissionConfig, RestClient.Callbacks clientCallbacks) {
        return connect(context, MAC, BleConnectionPriorityManager.ConnectionPriority.BALANCED, transmissionConfig, "client:pjt", clientCallbacks).then(new ThenTransform<BleChannelAssets, RestClient>() {
            @Override public RestClient then(BleChannelAssets assets) {
                return assets.client;
            }
        });
    }

    /**
     * Keeps the caller's priority and returns the full assets; the request timeout defaults to
     * 5000 ms through the six-argument overload.
     */
    public static Promise<BleChannelAssets, ConnectFailInfo, Void> connect(Context context, String MAC, BleConnectionPriorityManager.ConnectionPriority priority, StreamTransmission.Config transmissionConfig, RestClient.Callbacks clientCallbacks) {
        return connect(context, MAC, priority, transmissionConfig, "client:pjt", clientCallbacks);
    }

    /**
     * Lets the caller name the client, but the full connect accepts only "client:pjt"; any other
     * name ends in an INVALID_ARGUMENT rejection.
     */
    public static Promise<RestClient, ConnectFailInfo, Void> connect(Context context, String MAC, StreamTransmission.Config transmissionConfig, String client, RestClient.Callbacks clientCallbacks) {
        return connect(context, MAC, BleConnectionPriorityManager.ConnectionPriority.BALANCED, transmissionConfig, client, new RestClient.Config() {
            @Override public int requestTimeout() { return 5000; }
        }, clientCallbacks).then(new ThenTransform<BleChannelAssets, RestClient>() {
            @Override public RestClient then(BleChannelAssets assets) {
                return assets.client;
            }
        });
    }

    public static Promise<BleChannelAssets, ConnectFailInfo, Void> connect(Context context, String MAC, BleConnectionPriorityManager.ConnectionPriority priority, StreamTransmission.Config transmissionConfig, String client, RestClient.Callbacks clientCallbacks) {
        return connect(context, MAC, priority, transmissionConfig, client, new RestClient.Config() {
            @Override public int requestTimeout() { return 5000; }
        }, clientCallbacks);
    }

    /**
     * The caller's RestClient.Config is passed on as is, so its request timeout replaces the 5000
     * ms default.
     */
    public static Promise<RestClient, ConnectFailInfo, Void> connect(Context context, String MAC, StreamTransmission.Config transmissionConfig, String client, RestClient.Config clientConfig, RestClient.Callbacks clientCallbacks) {
        return connect(context, MAC, BleConnectionPriorityManager.ConnectionPriority.BALANCED, transmissionConfig, client, clientConfig, clientCallbacks).then(new ThenTransform<BleChannelAssets, RestClient>() {
            @Override public RestClient then(BleChannelAssets assets) {
                return assets.client;
            }
        });
    }

    /**
     * Resolves on the client's onConnected; every failure before that is meant to reach the caller
     * as a rejected ConnectFailInfo rather than an exception.
     */
    public static Promise<BleChannelAssets, ConnectFailInfo, Void> connect(Context context, String MAC, BleConnectionPriorityManager.ConnectionPriority priority, StreamTransmission.Config transmissionConfig, String client, RestClient.Config clientConfig, RestClient.Callbacks clientCallbacks) {
        return new AndroidPromise<BleChannelAssets, ConnectFailInfo, Void>(new StartCallback<BleChannelAssets, ConnectFailInfo, Void>() {
            @Override public void start(final Deferred<BleChannelAssets, ConnectFailInfo, Void> target) {
                // getDefaultAdapter returns null on a device without Bluetooth, which the else
                // branch below rejects as UNAVAILABLE_MISSING.
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    if (!adapter.isEnabled()) {
                        target.reject(new ConnectFailInfo(ConnectFailInfo.Reason.UNAVAILABLE_OFF, "Bluetooth is Off"));
                    }
                    else {
                        // getRemoteDevice throws IllegalArgumentException for a malformed MAC
                        // address; like the client check on the next line, that exception becomes
                        // an INVALID_ARGUMENT rejection in the handler at the end.
                        final BluetoothDevice device = adapter.getRemoteDevice(MAC);
                        if (!"client:pjt".equals(client)) throw new IllegalArgumentException(String.format("Client '%s' is not supported.", client));
                        final BleByteStreamTransmission tm = new BleByteStreamTransmission(context, device, priority, transmissionConfig, new ZalvorioDevicePacketFactory());
                        RestClient restClient = new RestClientJsonTransfer(tm, clientConfig);
                        // The caller's callbacks are wrapped so that connect and close events
                        // settle the promise and are still passed on to the caller.
                        restClient.start(new RestClient.DelegatingCallbacks(clientCallbacks) {
                            @Override public void onConnected(RestClient client) {
                                BleChannelAssets assets = new BleChannelAssets(client, tm.getBleConnectionPriorityManager());
                                target.resolve(assets);
                                // After the promise resolves, the client is given the caller's own
                                // callbacks in place of this wrapper.
                                client.setCallbacks(clientCallbacks);
                                super.onConnected(client);
                            }

                            // A close is mapped to a rejection: STOP and BROKEN become
                            // CONNECTION_FAILED, and CONNECT_FAIL becomes OUT_OF_RANGE. A reason
                            // not listed leaves the promise as it is.
                            @Override public void onClosed(RestClient client, RestClient.Callbacks.StopReason reason) {
                                super.onClosed(client, reason);
                                switch (reason) {
                                    case STOP:
                                        target.reject(new ConnectFailInfo(ConnectFailInfo.Reason.CONNECTION_FAILED, "Client has been requested to stop."));
                                        break;
                                    case CONNECT_FAIL:
                                        target.reject(new ConnectFailInfo(ConnectFailInfo.Reason.OUT_OF_RANGE, "Connection could not be established."));
                                        break;
                                    case BROKEN:
                                        target.reject(new ConnectFailInfo(ConnectFailInfo.Reason.CONNECTION_FAILED, "Connection failed."));
                                        break;

                                }
                            }
                        });
                    }
                }
                else {
                    target.reject(new ConnectFailInfo(ConnectFailInfo.Reason.UNAVAILABLE_MISSING, "No Bluetooth Adapter"));
                }
            }
        }).then(null, new DefaultCatchCallback<ConnectFailInfo>() {
            @Override public void capture(ConnectFailInfo reason) {
            }

            // An IllegalArgumentException thrown while starting becomes an INVALID_ARGUMENT
            // failure with its message; any other runtime exception is thrown again.
            @Override public ConnectFailInfo exception(RuntimeException reason) {
                if (reason instanceof IllegalArgumentException) {
                    return new ConnectFailInfo(ConnectFailInfo.Reason.INVALID_ARGUMENT, reason.getMessage());
                }
                throw reason;
            }
        });
    }
}
