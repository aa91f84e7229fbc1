/*
 * Carries an opaque byte payload as packet type 37; writing copies the bytes out, and parsing
 * takes every byte after the header.
 */
package ch.zalvorio.firmware.api.link;

import java.nio.ByteBuffer;

public class PacketData extends Packet {
    private byte[] payload;

    public PacketData() {
        super(37);
        payload = null;
    }

    public PacketData(String payload) {
        // getBytes without a charset uses the platform default encoding.
        this(payload.getBytes());
    }

    public PacketData(byte[] payload) {
        super(37);
        this.payload = payload;
    }

    @Override
    protected int getPayloadSize() {
        return payload.length;
    }

    @Override
    protected void payloadToBuffer(ByteBuffer buffer) {
        buffer.put(payload);
    }

    @Override
    protected boolean parseBuffer(int remaining_size, ByteBuffer bb) {
        payload = new byte[remaining_size];
        bb.get(payload);

        return true;
    }
}
