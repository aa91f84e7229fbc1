/*
 * Maps packet type codes to new packet objects: 50 gives a JSON transfer packet, 80 a log packet
 * and 37 a data packet, while any other code returns null.
 */
package ch.zalvorio.android.firmware.api.link.config;

import ch.zalvorio.firmware.api.link.Packet;
import ch.zalvorio.firmware.api.link.PacketData;
import ch.zalvorio.firmware.api.link.PacketJsonTransfer;
import ch.zalvorio.firmware.api.link.PacketLog;

public class ZalvorioDevicePacketFactory extends Packet.Factory
{

protected Packet obtainNewPacketByType(int type)
{
	Packet packet = null;
	switch (type)
	{
	case 50:
		packet = new PacketJsonTransfer();
		break;
	case 80:
		packet = new PacketLog();
		break;
	case 37:
		packet = new PacketData();
		break;
	}
	return packet;
}

}
