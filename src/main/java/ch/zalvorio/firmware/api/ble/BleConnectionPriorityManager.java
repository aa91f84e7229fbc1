package ch.zalvorio.firmware.api.ble;

public abstract class BleConnectionPriorityManager {
    public enum ConnectionPriority {
        LOW,
        BALANCED,
        HIGH
    }

    /**
     * Returns whether the request could be handed to the Bluetooth stack.
     */
    public abstract boolean requestConnectionPriority(ConnectionPriority connectionPriority);
}
