/*
 * Decodes a little-endian byte array into a time series. The first byte selects the layout. Type 2
 * holds a start timestamp and a fixed step, from which the index is generated. Type 3 holds the
 * index values explicitly. Both layouts read dtype bytes, two 16-bit shape values and row-major
 * data, widening 16-bit or 32-bit values to Integer. A timestamp index yields a TimeSeriesDTS32
 * and an integer index yields a TimeSeriesS32S32.
 */
package ch.zalvorio.firmware.api.timeseries;

import ch.zalvorio.util.MicroTimestamp;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The TimeSeriesParser parses a little endian byte buffer (byte-array) into a TimeSeries.
 */
public class TimeSeriesParser {

    /**
     * Any BufferUnderflowException, including the one raised by requireRemaining, becomes an
     * IllegalArgumentException. The InternalError thrown for unimplemented dtypes passes through
     * unchanged.
     */
    public static TimeSeries parseBuffer(byte[] data) throws IllegalArgumentException {

        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        TimeSeries series;

        try {
            // get() returns a signed byte, so type bytes of 0x80 and above arrive negative and end
            // in the unknown-type branch.
            int typeB = bb.get();
            if (typeB == 0x02) {
                series = parseBufferType2(bb);
            } else if (typeB == 0x03) {
                series = parseBufferType3(bb);
            } else {
                throw new IllegalArgumentException("Unknown Timeseries type.");
            }
        } catch (BufferUnderflowException e) {
            throw new IllegalArgumentException("Incomplete buffer passed to parser.");
        }

        return series;
    }

    /**
     * Layout after the type byte: data dtype (1 byte), start timestamp (8), signed step (4), rows
     * (2), columns (2), then rows * columns values.
     */
    public static TimeSeries parseBufferType2(ByteBuffer bb) {
        DTYPE dType = parseDType(bb);

        MicroTimestamp time = new MicroTimestamp(bb.getLong());
        int timeDelta = bb.getInt();

        int shape_0 = parseShape(bb);
        int shape_1 = parseShape(bb);
        // Each shape is at most 32767, so the product is at most 1,073,676,289 and cannot overflow
        // an int.
        int nEle = shape_0 * shape_1;

        // The index is computed rather than read: start 1000, step 250 and 3 rows give 1000, 1250,
        // 1500.
        MicroTimestamp[] timestamps = createFixedDtIndex(time, timeDelta, shape_0);
        Integer[] t_data;

        switch (dType) {
            case TS:
                throw new IllegalArgumentException("Can not be type TS.");
            case S16:
                t_data = parseDataS16(bb, nEle);
                break;
            case S32:
                t_data = parseDataS32(bb, nEle);
                break;
            case S64:
                throw new InternalError("Timeseries Parser not implemented for this data type.");
            case F32:
                throw new InternalError("Timeseries Parser not implemented for this data type.");
            case None:
                throw new InternalError("Timeseries Parser not implemented for this data type.");
            default:
                throw new InternalError("Unknown Timeseries type.");
        }
        return new TimeSeriesDTS32(shape_0, shape_1, timestamps, t_data);
    }

    /**
     * Layout after the type byte: data dtype, index dtype, rows, columns, then rows index values,
     * then the row-major data.
     */
    public static TimeSeries parseBufferType3(ByteBuffer bb) {
        DTYPE dType = parseDType(bb);
        DTYPE indexDType = parseDType(bb);
        int shape_0 = parseShape(bb);
        int shape_1 = parseShape(bb);

        int nEle = shape_0 * shape_1;
        // After the index switch exactly one of these is non-null, and that one decides which time
        // series class is returned.
        MicroTimestamp[] index_ms = null;
        Integer[] index_int = null;

        // Parsing index (Microseconds or integers)
        switch (indexDType) {
            case TS:
                index_ms = parseDataTS(bb, shape_0);
                break;
            case S16:
                index_int = parseDataS16(bb, shape_0);
                break;
            case S32:
                index_int = parseDataS32(bb, shape_0);
                break;
            default:
                throw new IllegalArgumentException("Invalid dtype for index.");
        }
        Integer[] t_data;

        switch (dType) {
            case TS:
                throw new IllegalArgumentException("Invalid dtype for data.");
            case S16:
                t_data = parseDataS16(bb, nEle);
                break;
            case S32:
                t_data = parseDataS32(bb, nEle);
                break;
            case S64:
                throw new InternalError("Timeseries Parser not implemented for this data type.");
            case F32:
                throw new InternalError("Timeseries Parser not implemented for this data type.");
            case None:
                throw new InternalError("Timeseries Parser not implemented for this data type.");
            default:
                throw new InternalError("Unknown Timeseries type.");
        }
        // Make Timeseries matching the parsed types.
        return index_ms != null ? new TimeSeriesDTS32(shape_0, shape_1, index_ms, t_data):
                new TimeSeriesS32S32(shape_0, shape_1, index_int, t_data);
    }

    private static DTYPE parseDType(ByteBuffer bb) {
        int value = bb.get();
        DTYPE[] types = DTYPE.values();
        // The byte is the constant's declaration position in DTYPE, so 3 maps to S32. Negative
        // bytes are rejected.
        if (value < 0 || value >= types.length)
            throw new IllegalArgumentException("Unknown dtype.");
        return types[value];
    }

    private static int parseShape(ByteBuffer bb) {
        // getShort is signed, so raw values of 0x8000 and above read as negative and are rejected.
        int value = bb.getShort();
        if (value < 0)
            throw new IllegalArgumentException("Invalid shape.");
        return value;
    }

    private static void requireRemaining(ByteBuffer bb, int size, DTYPE type) {
        // Checked before the array is allocated, so a claimed size larger than the buffer fails
        // without allocating. The long multiplication prevents overflow: 100 S32 elements need 400
        // bytes.
        if ((long) size * type.dataSize() > bb.remaining())
            throw new BufferUnderflowException();
    }

    private static MicroTimestamp[] parseDataTS(ByteBuffer bb, int size) {
        requireRemaining(bb, size, DTYPE.TS);
        MicroTimestamp[] t_data = new MicroTimestamp[size];
        for (int i = 0; i < size; ++i) {
            t_data[i] = new MicroTimestamp(bb.getLong());
        }
        return t_data;
    }

    private static Integer[] parseDataS32(ByteBuffer bb, int size) {
        requireRemaining(bb, size, DTYPE.S32);
        Integer[] t_data = new Integer[size];
        for (int i = 0; i < size; ++i) {
            t_data[i] = bb.getInt();
        }
        return t_data;
    }

    private static Integer[] parseDataS16(ByteBuffer bb, int size) {
        requireRemaining(bb, size, DTYPE.S16);
        Integer[] t_data = new Integer[size];
        for (int i = 0; i < size; ++i) {
            // The 16-bit value is sign-extended, so 0xFFFF becomes -1.
            t_data[i] = (int) bb.getShort();
        }
        return t_data;
    }

    private static MicroTimestamp[] createFixedDtIndex(MicroTimestamp start, Integer dt, Integer n) {
        MicroTimestamp[] out = new MicroTimestamp[n];
        for (int i = 0; i < n; ++i) {
            // The long cast is applied before multiplying so that dt * i cannot overflow an int. A
            // negative dt gives a descending index.
            out[i] = new MicroTimestamp(start.ts + (long) dt * i);
        }
        return out;
    }

    /**
     * dataSize gives the bytes per element that requireRemaining checks against the buffer.
     */
    private enum DTYPE {
        None(0, 0),
        TS(1, 8),
        S16(2, 2),
        S32(3, 4),
        S64(4, 8),
        F32(5, 4);

        DTYPE(int dtype, int size) {
            this.dtype = dtype;
            this.dSize = size;
        }

        int dataSize() {
            return dSize;
        }

        private int dtype;
        private int dSize;

    }
}
