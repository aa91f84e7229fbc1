/*
 * Builds raw little-endian buffers for the two series layouts and checks what
 * TimeSeriesParser.parseBuffer makes of them. The parsed series are then joined by columns and by
 * rows, and sliced by rows and by columns. Buffers that are too short, an unknown type byte and
 * shapes that do not fit must all throw.
 */
package ch.zalvorio.firmware.api.timeseries;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import ch.zalvorio.util.MicroTimestamp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

public class TimeSeriesParserTest {
    /**
     * Element type codes written into the test buffers; in type3 the third byte, TS, is the type
     * of the explicit index.
     */
    private static final byte TS = 1, S16 = 2, S32 = 3;

    /** Type 2: 2 rows x 2 S32 columns from t = 1000 us in steps of 250 us. */
    private static byte[] type2() {
        // The 34 bytes are the type and element type (2), the start time (8), the step (4), rows
        // and columns as two shorts (4), then 2 x 2 ints of 4 bytes (16).
        ByteBuffer bb = ByteBuffer.allocate(2 + 8 + 4 + 4 + 16).order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) 2).put(S32).putLong(1000).putInt(250).putShort((short) 2).putShort((short) 2);
        bb.putInt(1).putInt(2).putInt(3).putInt(-4);
        return bb.array();
    }

    /** Type 3: 2 rows x 1 S16 column with an explicit timestamp index. */
    private static byte[] type3() {
        // The 27 bytes are three type bytes, two shape shorts, two 8-byte timestamps and two
        // 2-byte values.
        ByteBuffer bb = ByteBuffer.allocate(3 + 4 + 16 + 4).order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) 3).put(S16).put(TS).putShort((short) 2).putShort((short) 1);
        bb.putLong(1000).putLong(1250).putShort((short) 5).putShort((short) -6);
        return bb.array();
    }

    private static Object[] row(TimeSeries<?, ?> ts, int r) {
        return ts.getData()[r];
    }

    @Test
    public void parsesBothTypesAndCombinesThem() {
        TimeSeries<MicroTimestamp, Integer> a = TimeSeriesParser.parseBuffer(type2());
        TimeSeries<MicroTimestamp, Integer> b = TimeSeriesParser.parseBuffer(type3());
        assertArrayEquals(new int[]{2, 2}, a.getShape());
        // The type 2 index is derived as start plus row times step: 1000 + 0 x 250 = 1000 and 1000
        // + 1 x 250 = 1250. This equals the explicit index of type3.
        assertArrayEquals(new MicroTimestamp[]{new MicroTimestamp(1000), new MicroTimestamp(1250)}, a.getIndex());
        assertArrayEquals(new Integer[]{3, -4}, row(a, 1));
        assertArrayEquals(a.getIndex(), b.getIndex());
        assertArrayEquals(new Integer[]{-6}, row(b, 1));

        // Columns are joined row by row on the shared index. Row 0 of a (1, 2) plus row 0 of b (5)
        // gives 1, 2, 5.
        TimeSeries<MicroTimestamp, Integer> wide = a.concatColumns(new TimeSeries[]{b});
        assertArrayEquals(new Integer[]{1, 2, 5}, row(wide, 0));
        assertArrayEquals(new Integer[]{3, -4, -6}, row(wide, 1));

        // slice(1, 2) keeps only row 1, as the end is exclusive. Appended below a, it gives three
        // rows, and the index 1250 appears twice.
        TimeSeries<MicroTimestamp, Integer> tall = a.concat(new TimeSeries[]{a.slice(1, 2)});
        assertEquals(3, tall.getLength());
        assertArrayEquals(new Integer[]{3, -4}, row(tall, 2));
        assertEquals(new MicroTimestamp(1250), tall.getIndex()[2]);

        // Columns 1 and 2 of the three are kept, so row 1 becomes -4, -6.
        TimeSeries<MicroTimestamp, Integer> col = wide.sliceColumns(1, 3);
        assertArrayEquals(new int[]{2, 2}, col.getShape());
        assertArrayEquals(new Integer[]{-4, -6}, row(col, 1));
    }

    @Test
    public void rejectsWhatDoesNotFit() {
        // One byte short of a whole buffer must be refused, just like the unknown type byte 9.
        byte[] cut = Arrays.copyOf(type2(), type2().length - 1);
        assertThrows(IllegalArgumentException.class, () -> TimeSeriesParser.parseBuffer(cut));
        assertThrows(IllegalArgumentException.class, () -> TimeSeriesParser.parseBuffer(new byte[]{9}));

        TimeSeries<MicroTimestamp, Integer> a = TimeSeriesParser.parseBuffer(type2());
        // shifted has one row against a's two, so joining them by columns must throw. A slice
        // ending at 3 on two rows must throw as well.
        TimeSeries<MicroTimestamp, Integer> shifted = TimeSeriesParser.parseBuffer(type2()).slice(0, 1);
        assertThrows(RuntimeException.class, () -> a.concatColumns(new TimeSeries[]{shifted}));
        assertThrows(RuntimeException.class, () -> a.slice(1, 3));
    }
}
