/*
 * Carries one fixed error code describing why a BLE operation failed.
 */
package ch.zalvorio.firmware.api.ble;

public class BleError {
    public enum ErrorCode {
        NO_BLE,
        BLE_OFF,
        NO_COARSE_LOCATION_PERM,
        ALREADY_STARTED,
        INTERNAL_ERROR
    }

    public final ErrorCode code;

    public BleError(ErrorCode code) {
        this.code = code;
    }
}
