/*
 * Frames typed packets as a 2-byte little-endian total size, one type byte and a subclass payload.
 * toBuffer writes that header and then calls payloadToBuffer. Factory.fromBuffer reads the header
 * back, asks the subclass for an empty packet of that type and lets parseBuffer fill it, returning
 * null on any mismatch.
 */
package ch.zalvorio.firmware.api.link;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class Packet {

    public static abstract class Factory {
        public Packet fromBuffer(byte[] buffer) {
            if(buffer == null || buffer.length < 3) {
                return null;
            }
            ByteBuffer bb = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
            Packet out = null;


            // The size counts the 3 header bytes too, so a 10-byte buffer must start with 0x0A
            // 0x00; it is read as a signed short.
            int size = bb.getShort();
            if(size == buffer.length) {

                int type = bb.get() & 0xff;

                out = obtainNewPacketByType(type);
                if(out != null) {
                    if(!out.parseBuffer(bb.limit() - bb.position(), bb)) {
                        out = null;
                    }
                }
            }

            return out;
        }

        protected abstract Packet obtainNewPacketByType(int type);
    }

    protected final int type;

    protected Packet(int type){
        this.type = type;
    }

    protected abstract int getPayloadSize();

    protected abstract void payloadToBuffer(ByteBuffer buffer);
    protected abstract boolean parseBuffer(int remaining_size, ByteBuffer bb);

	public int getType(){
		return type;
	}

    public void toBuffer(byte buffer[], int ofs ){
        int size = getSize();

        // The buffer must hold getSize bytes from ofs, and the wrapped view is exactly that long.
        ByteBuffer bb = ByteBuffer.wrap(buffer, ofs, size).order(ByteOrder.LITTLE_ENDIAN);

        bb.putShort((short)size);
        bb.put((byte)type);

        payloadToBuffer(bb);
    }

    public int getSize() {
        return 3 + getPayloadSize();
	}
}
