package ch.zalvorio.firmware.api.timeseries;

import java.security.InvalidParameterException;
import java.util.Arrays;

/**
 * An abstract class defining the generic behavior of all time series classes.
 * Each time series is essentially a matrix, wherein each row represents the value at the time indicated by the
 * corresponding datetime the row represents. Each column represents a value for a specific channel.
 * @param <T> an object defining the datetime a data point is collected. Reducing the memory requirements for this
 *            object reduces the memory footprint of the entire time series.
 * @param <V> The type of the data type collected. This could be an 32bit or a 16bit integer value for a specific
 *            sensor.
 */
public abstract class AbstractTimeSeries<T, V> implements TimeSeries<T, V> {

    private final int[] shape;
    private final int length;
    private final T[] index;
    private final V[][] data;

    // Creates an empty time series with shape 0 x 0 and no backing arrays
    protected AbstractTimeSeries() {
        // index and data stay null, so only shape and length are usable on this instance.
        this.shape = new int[]{0, 0};
        this.length = this.shape[0];
        this.index = null;
        this.data = null;
    }

    /**
     * Instantiates an empty time series. Note that the calling implementation has to allocate the datetime and data
     * column to be passed.
     * @param rows The number of rows the time series is to have
     * @param columns The number of columns the time series shall have.
     * @param allocated_index_array An array indicating the rows of the data matrix
     * @param allocated_data_array A matrix containing the data values of rows x columns values.
     */
    protected AbstractTimeSeries(final int rows,
                                 final int columns,
                                 final T[] allocated_index_array,
                                 final V[][] allocated_data_array) {
        // The arrays are kept as passed, not copied. They must hold at least rows index entries
        // and rows arrays of at least columns values each, or the copy loops in concat and slice
        // throw.
        this.shape = new int[]{rows, columns};
        this.length = shape[0];
        this.index = allocated_index_array;
        this.data = allocated_data_array;
    }

    /**
     * Instantiates a new time series from the values passed
     * @param rows Number of rows the time series shall contain. This value shall match index.length
     * @param columns Number of columns the time series shall contain.
     * @param index datetime indicating when the data passed was collected.
     * @param data A one dimensional array containing all data using row major order. The size of this array must
     *             match rows x columns.
     * @param allocated_index_array An array indicating the rows of the data matrix. This array must be pre-allocated
     *                              since the time series type can only be defined by the callee, but not through the
     *                              parent implementation.
     * @param allocated_data_array A matrix containing the data values of rows x columns values. This array must be
     *                             pre-allocated as the type of this array only is defined at instantiation.
     */
    protected AbstractTimeSeries(final int rows,
                                 final int columns,
                                 final T[] index,
                                 final V[] data,
                                 final T[] allocated_index_array,
                                 final V[][] allocated_data_array) {
        // rows * columns is int arithmetic. For example, rows 2 and columns 3 need data.length 6.
        if (rows != index.length || (rows * columns) != data.length)
            throw new InvalidParameterException("row and columns must match");

        this.shape = new int[]{rows, columns};
        this.length = shape[0];

        this.index = allocated_index_array;
        // Only the references are copied into the series' own array, so later writes to the
        // caller's array do not show here.
        System.arraycopy(index, 0, this.index, 0, rows);

        this.data = allocated_data_array;
        for (int r = 0; r < shape[0]; ++r) {
            // Row-major unpacking: row r starts at offset columns * r. With 3 columns, flat
            // [a,b,c,d,e,f] gives row 0 = a,b,c and row 1 = d,e,f.
            System.arraycopy(data, shape[1] * r, this.data[r], 0, shape[1]);
        }
    }

    /**
     * Instantiates a new time series from the values passed
     * @param rows Number of rows the time series shall contain. This value shall match index.length
     * @param columns Number of columns the time series shall contain.
     * @param index datetime indicating when the data passed was collected.
     * @param data A two dimensional array containing all data using row major order. The size of this array must
     *             match rows x columns.
     * @param allocated_index_array An array indicating the rows of the data matrix. This array must be pre-allocated
     *                              since the time series type can only be defined by the callee, but not through the
     *                              parent implementation.
     * @param allocated_data_array A matrix containing the data values of rows x columns values. This array must be
     *                             pre-allocated as the type of this array only is defined at instantiation.
     */
    protected AbstractTimeSeries(final int rows,
                                 final int columns,
                                 final T[] index,
                                 final V[][] data,
                                 final T[] allocated_index_array,
                                 final V[][] allocated_data_array) {
        // Only the first row's width is checked, and not at all when rows is 0. Every row must
        // still hold at least columns values for the copy below.
        if (rows != index.length || (rows != data.length) || (rows > 0 && columns != data[0].length))
            throw new InvalidParameterException("row and columns must match");

        this.shape = new int[]{rows, columns};
        this.length = shape[0];

        this.index = allocated_index_array;
        System.arraycopy(index, 0, this.index, 0, rows);

        this.data = allocated_data_array;
        for (int r = 0; r < shape[0]; ++r) {
            // Each row goes into its own allocated row, so the caller's row arrays are not shared.
            System.arraycopy(data[r], 0, this.data[r], 0, shape[1]);
        }
    }

    @Override
    public int[] getShape() {
        // Returns the backing array, not a copy.
        return this.shape;
    }

    @Override
    public int getLength() {
        return this.length;
    }

    @Override
    public T[] getIndex() {
        return this.index;
    }

    @Override
    public V[][] getData() {
        // Returns the backing arrays themselves; writes through them change this series.
        return this.data;
    }

    /**
     * Appends the rows of each series in other after this one's, in array order. The index is not
     * checked for order or duplicates. An empty other gives a copy of this series.
     */
    @Override
    public TimeSeries concat(final TimeSeries<T, V>[] other) {
        // figure out the buffer size the new time series must allocate
        int len = this.length;
        // Every shape is checked before allocating, so a mismatch throws before anything is
        // copied. Example: 3 rows here plus others of 2 and 4 rows gives 9 rows.
        for (TimeSeries<T, V> o : other) {
            if (this.shape[1] != o.getShape()[1])
                throw new InvalidParameterException("Time series to be concatenated must have the same shape[1]");

            len += o.getLength();
        }

        // copy the date time index from all TimeSeries passed
        TimeSeries<T, V> ts = this.createTimeSeries(len, this.shape[1]);
        System.arraycopy(this.index, 0, ts.getIndex(), 0, this.length);
        int pos = this.length;
        for (TimeSeries<T, V> o : other) {
            // With the example above, the other series land at rows 3 and 5.
            System.arraycopy(o.getIndex(), 0, ts.getIndex(), pos, o.getLength());
            pos += o.getLength();
        }

        V[][] dataOut = ts.getData();
        int r;
        for (r = 0; r < this.length; ++r)
            System.arraycopy(this.data[r], 0, dataOut[r], 0, this.shape[1]);

        pos = this.length;
        for (TimeSeries<T, V> o : other) {
            V[][] data = o.getData();
            int cols = o.getShape()[1];

            for (r = 0; r < o.getLength(); ++r) {
                System.arraycopy(data[r], 0, dataOut[pos + r], 0, cols);
            }

            pos += o.getLength();
        }
        return ts;
    }

    /**
     * Appends the columns of each series in other to the right of this one's. Row count and index
     * must match exactly.
     */
    @Override
    public TimeSeries concatColumns(final TimeSeries<T, V>[] other) {
        int cols = this.shape[1];
        for (TimeSeries<T, V> o : other) {
            if (this.shape[0] != o.getShape()[0])
                throw new InvalidParameterException("TimeSeries to be concatenated columnwise must have the same shape[0]");

            // Arrays.equals needs equal length and element-wise equals in the same order.
            if (!Arrays.equals(this.index, o.getIndex()))
                throw new InvalidParameterException("TimeSeries to be concatenated columnwise must have the same indices");

            cols += o.getShape()[1];
        }

        TimeSeries<T, V> ts = this.createTimeSeries(this.length, cols);
        // copy the date time index from all TimeSeries passed
        System.arraycopy(this.index, 0, ts.getIndex(), 0, this.length);

        V[][] dataOut = ts.getData();
        int r;
        for (r = 0; r < this.length; ++r)
            System.arraycopy(this.data[r], 0, dataOut[r], 0, this.shape[1]);

        // Column offset for the next series. With 2 columns here and others of 3 and 1, they start
        // at columns 2 and 5, for 6 in total.
        int pos = this.shape[1];
        for (TimeSeries<T, V> o : other) {
            V[][] data = o.getData();
            // cols is reused here as the width of the current series, no longer the total.
            cols = o.getShape()[1];

            for (r = 0; r < o.getLength(); ++r)
                System.arraycopy(data[r], 0, dataOut[r], pos, cols);

            pos += cols;
        }
        return ts;
    }

    /**
     * This method instantiates an empty data array for a particular type
     * @param rows The number of rows the new array shall have.
     * @param columns The number of columns the new array shall have.
     * @return An allocated array of the selected type to hold the data extracted from the original TimeSeries. Note
     *         that the interface does not guarantee this array to be empty. Values contained must be overwritten
     *         or deleted.
     */
    abstract V[][] allocateDataArray(final int rows, final int columns);

    /**
     * This method instantiates an empty index array for a particular type
     * @param rows The number of rows the new array shall have.
     * @return An allocated array of the selected type to hold the datetime index extracted from the original TimeSeries.
     *         Note that the interface does not guarantee this array to be empty. Values contained must be overwritten
     *         or deleted.
     */
    abstract T[] allocateIndexArray(final int rows);

    /**
     * This method instantiates an empty TimeSeries object for a particular type and shape
     * @param rows The number of rows the new array shall have.
     * @param columns The number of column the new array shall contain.
     * @return A TimeSeries implementation object of the same type as the one called upon.
     */
    abstract AbstractTimeSeries<T, V> createTimeSeries(final int rows, final int columns);

    /**
     * Slices the time series starting with the row indicated by start and ending with the one before end. This is
     * equivalent to the slicing operation :code:`[start:end]` performed in Python
     * @param start The start of the slice into the time series. The row indicated by this value is included in the
     *              slice.
     * @param end The end of the slice into the time series. The row indicated by this value is excluded in the slice.
     * @return a new time series containing end - start rows.
     * @throws InvalidParameterException In case either start or end are less then zero and or if end is greater then
     * the number of rows stored. start must also be less then or equal to end.
     */
    @Override
    public TimeSeries slice(Integer start, Integer end) {
        // start and end are unboxed here, so null throws NullPointerException. start == end is
        // allowed and yields a series with zero rows.
        if ((start > end) || (start < 0) || (end > this.length))
            throw new InvalidParameterException("Start and end indices must satisfy 0 <= start <= end <= shape[0]");

        // For example, slice(2, 5) keeps rows 2, 3 and 4.
        int rows = end - start;

        TimeSeries<T,V> ts = this.createTimeSeries(rows, this.shape[1]);
        System.arraycopy(this.index, start, ts.getIndex(), 0, rows);

        V[][] data = ts.getData();
        for (int r = 0; r < rows; ++r) {
            System.arraycopy(this.data[start + r], 0, data[r], 0, this.shape[1]);
        }

        return ts;
    }

    /**
     * Slices a timeseries into a subset of columns.
     * This is equivalent to the slicing operation :code:`[start:end]` performed in Python.
     * @param start The start of the slice into the time series. The index indicated by this value is included in the
     *              slice.
     * @param end The end of the slice into the time series. The index indicated by this value is excluded in the slice.
     * @return a new time series containing end - start columns.
     */
    @Override
    public TimeSeries sliceColumns(Integer start, Integer end) {
        // Same bounds as slice, checked against the column count. For example, sliceColumns(1, 3)
        // on 4 columns keeps columns 1 and 2 together with the full index.
        if ((start > end) || (start < 0) || (end > this.shape[1]))
            throw new InvalidParameterException("Start and end indices must satisfy 0 <= start <= end <= shape[1]");

        int cols = end - start;

        TimeSeries<T,V> ts = this.createTimeSeries(this.shape[0], cols);
        // Copy the datetime index for all channels
        System.arraycopy(this.index, 0, ts.getIndex(), 0, this.length);

        V[][] data = ts.getData();

        for (int r = 0; r < this.length; ++r) {
            System.arraycopy(this.data[r], start, data[r], 0, cols);
        }

        return ts;
    }
}
