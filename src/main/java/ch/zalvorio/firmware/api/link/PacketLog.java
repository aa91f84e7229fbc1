/*
 * Carries one device log line as packet type 80: a level byte, four zero bytes, whole seconds as a
 * 32-bit value, the sub-second part in 1/256 s, then the UTF-8 message and a zero byte. A
 * millisecond timestamp is split into seconds and milliseconds on construction and rejoined by
 * getTime. getTimeString and toString format it as UTC time of day.
 */
package ch.zalvorio.firmware.api.link;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PacketLog extends Packet {

    public static final int LEVEL_FATAL         = 0;
    public static final int LEVEL_ERROR         = 1;
    public static final int LEVEL_WARNING       = 2;
    public static final int LEVEL_MESSAGE       = 16;
    public static final int LEVEL_VERBOSE       = 17;
    public static final int LEVEL_DEBUG         = 18;
    public static final int LEVEL_TIME          = 32;

    /**
     * Formats only the time of day in UTC; the date part is not shown.
     */
    private static final SimpleDateFormat SDF =
            new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
    static {
        SDF.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private int level = LEVEL_FATAL;
    private long time = 0;
    private int ms = 0;
	private String message = null;

    public String getLevelString() {
        switch(level) {
            case LEVEL_FATAL: return "FATAL";
            case LEVEL_ERROR: return "ERROR";
            case LEVEL_WARNING: return "WARNING";
            case LEVEL_MESSAGE: return "MESSAGE";
            case LEVEL_VERBOSE: return "VERBOSE";
            case LEVEL_DEBUG: return "DEBUG";
            case LEVEL_TIME: return "TIME";
            default: return "INVALID";
        }
    }

    public PacketLog() {
        super(80);
    }

	public PacketLog(int level, String message, long mstime) {
        super(80);
        this.level = level;
		this.message = message;
        // Example: 1234567 ms gives time 1234 and ms 567.
        time = mstime/1000;
        ms = (int)(mstime % 1000);
	}
	public PacketLog(int level, String message) {
        this(level, message, System.currentTimeMillis());
	}

	public Date getTime() {
 		return new Date(time * 1000 + ms);
	}
    public String getTimeString() {
        return SDF.format(getTime());
    }

	public String getMessage() {
		return message != null ? message : "";
	}

	public String toString() {
		return SDF.format(getTime()) + " " + getLevelString() + ": " + message;
	}


    @Override
    protected int getPayloadSize() {
        int size = 0;
        size += 1; // level
        size += 4; // unused field
        size += 4; // timestamp
        size += 1; // timestamp ms part
        // message must be non-null here; the no-argument constructor leaves it null until
        // parseBuffer runs.
        size += message.getBytes(Charset.forName("UTF-8")).length + 1; // message + zero byte
        return size;
    }

    @Override
    protected void payloadToBuffer(ByteBuffer buffer) {
        buffer.put((byte)level);
        buffer.putInt(0); // unused field
        buffer.putInt((int)time);
        // scales milliseconds (0..999) to 1/256 s
        int msb = (int)(ms * 33555L >> 16 >> 1);
        buffer.put((byte)msb);
        buffer.put(message.getBytes(Charset.forName("UTF-8")));
        buffer.put((byte)0);
    }

    protected boolean parseBuffer(int remaining_size, ByteBuffer bb){
        // Needs more than the 10 fixed bytes, so at least the message terminator is present.
        if(remaining_size <= 10 || bb.remaining() < remaining_size) return false;
        byte[] s = new byte[remaining_size -10];

        level = bb.get();
        bb.getInt(); // unused field
        time = bb.getInt();
        ms = (bb.get() & 0xff) * 1000 / 256;

        bb.get(s);
        // The last byte is taken as the terminator and left out of the text.
        message = new String(s, 0, s.length-1, Charset.forName("UTF-8"));

        return true;
    }
}
