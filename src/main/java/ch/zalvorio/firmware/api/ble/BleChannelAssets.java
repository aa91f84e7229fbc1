package ch.zalvorio.firmware.api.ble;

import ch.zalvorio.firmware.api.rest.RestClient;

/**
 * What a connected BLE channel hands out.
 */
public class BleChannelAssets {
    public final RestClient client;

    public BleChannelAssets(RestClient client, BleConnectionPriorityManager connectionPriorityManager) {
        this.client = client;
    }
}
