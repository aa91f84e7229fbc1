/*
 * Round-trips link packets through their byte form and ZalvorioDevicePacketFactory, and pins both
 * CRC routines to fixed check values. A PUT transfer with a non-ASCII URI and a log packet are
 * serialized and parsed back field by field, and a changed first or third byte must make the
 * factory return null.
 */
package ch.zalvorio.firmware.api.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.zalvorio.android.firmware.api.link.config.ZalvorioDevicePacketFactory;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class PacketTest {
    /**
     * Serializes p into a buffer sized exactly by getSize(), written from offset 0.
     */
    private static byte[] bytes(Packet p) {
        byte[] b = new byte[p.getSize()];
        p.toBuffer(b, 0);
        return b;
    }

    @Test
    public void packetsSurviveTheWire() {
        PacketJsonTransfer put = PacketJsonTransfer.newPutInstance(-1, "/a/ü", "{\"v\":1}");
        PacketJsonTransfer back = (PacketJsonTransfer) new ZalvorioDevicePacketFactory().fromBuffer(bytes(put));
        assertEquals(PacketJsonTransfer.METHOD_PUT, back.getMethod());
        assertEquals("/a/ü", back.getUri());
        assertEquals("{\"v\":1}", back.getBody());
        assertTrue(!back.isAnswer() && !back.isUpdate());

        PacketLog log = (PacketLog) new ZalvorioDevicePacketFactory().fromBuffer(bytes(new PacketLog(PacketLog.LEVEL_WARNING, "hot", 1234500L)));
        assertEquals("WARNING", log.getLevelString());
        assertEquals("hot", log.getMessage());
        // 1234500 ms is 1234.5 s, which is 20 min and 34.5 s, so the time reads 00:20:34.500.
        assertEquals("00:20:34.500", log.getTimeString());
    }

    @Test
    public void wrongSizeOrTypeGivesNull() {
        byte[] b = bytes(PacketJsonTransfer.newGetInstance(-1, "/a"));
        // The first byte is raised and then restored, and after that the third byte is set to 99;
        // both changes must give null rather than an exception.
        b[0]++;
        assertNull(new ZalvorioDevicePacketFactory().fromBuffer(b));
        b[0]--;
        b[2] = 99;
        assertNull(new ZalvorioDevicePacketFactory().fromBuffer(b));
    }

    @Test
    public void crcsAreTheNamedStandardOnes() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        // The ASCII text 123456789 is the usual check input for CRC parameter sets, so these two
        // constants tie each routine to one parameter set.
        assertEquals(0x75, Crc.CRC7Calc(check, check.length));
        assertEquals(0x29B1, Crc.CRC16Calc(check, 0, check.length));
    }
}
