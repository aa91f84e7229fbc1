package ch.zalvorio.android.firmware.api.link.config;

import ch.zalvorio.android.firmware.api.link.StreamTransmission;

/**
 * The link settings for the device's byte stream. A payload of up to 240 bytes fits the frame's
 * length byte, and a sync burst of SYNC_LENGTH bytes reaches the peer's SYNC_THRESHOLD.
 */
public class ZalvorioBleByteStreamTransmissionConfig extends StreamTransmission.Config
{

public ZalvorioBleByteStreamTransmissionConfig()
{
	MAX_PENDING_FRAMES = 8;
	MAX_QUEUED_FRAMES = 32;
	MAX_PENDING_BYTES = 2048;
	MAX_PAYLOAD = 240;
	ACKNOWLEDGE_TIMEOUT = 1000;
	MAX_TRANSMIT_RETRIES = 3;
	SYNC_LENGTH = 250;
	SYNC_THRESHOLD = SYNC_LENGTH;
	OVERLOAD_PAUSE_DURATION = 50;
	SEQ_NUM_HISTORY_LENGTH = MAX_PENDING_FRAMES;
}

}
