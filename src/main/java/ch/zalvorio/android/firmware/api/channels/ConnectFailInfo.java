/*
 * Pairs a connection failure reason with a free-text message and renders both for logs.
 */
package ch.zalvorio.android.firmware.api.channels;

/**
 * Why a connection could not be made.
 */
public class ConnectFailInfo {
    public enum Reason {
        UNAVAILABLE_MISSING,
        UNAVAILABLE_OFF,
        INVALID_ARGUMENT,
        OUT_OF_RANGE,
        CONNECTION_FAILED
    }

    public final Reason reason;
    public final String reasonMessage;

    public ConnectFailInfo(Reason reason, String reasonMessage) {
        this.reason = reason;
        this.reasonMessage = reasonMessage;
    }

    @Override
    public String toString() {
        // Formats as "[OUT_OF_RANGE]: message"; a null message prints as "null" through string
        // concatenation.
        return "[" + reason + "]: " + reasonMessage;
    }
}
