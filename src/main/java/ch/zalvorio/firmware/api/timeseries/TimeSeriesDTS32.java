package ch.zalvorio.firmware.api.timeseries;

import ch.zalvorio.util.MicroTimestamp;

/**
 * This class represents a time series with a microsecond precision datetime index and 32bit integer values.
 */
public class TimeSeriesDTS32 extends AbstractTimeSeries<MicroTimestamp, Integer> {

    /**
     * Empty 0 x 0 series with null index and data arrays; only shape and length are set.
     */
    TimeSeriesDTS32() {
        super();
    }

    TimeSeriesDTS32(final int rows, final int columns) {
        // Every cell is null until written.
        super(rows, columns, new MicroTimestamp[rows], new Integer[rows][columns]);
    }

    /**
     * Instantiates a new TimeSeriesDTS32 from the parameters passed.
     * @param rows the number of rows the time series is to contain
     * @param columns the number of channels captured. The time series stores data for each channel in a separate
     *                column
     * @param index an array of timestamp with a length of rows  holding the datetime a row contains data for
     * @param data an array of rows arrays of length columns holding the data contained in the time series
     */
    public TimeSeriesDTS32(final int rows, final int columns,
                          final MicroTimestamp[] index, Integer[][] data) {
        // Arguments are copied into new arrays by the parent, which throws
        // InvalidParameterException if rows or columns disagree with them.
        super(rows, columns, index, data, new MicroTimestamp[rows], new Integer[rows][columns]);
    }

    /**
     * Instantiates a new TimeSeriesDTS32 from the parameters passed.
     * @param rows the number of rows the time series is to contain
     * @param columns the number of channels captured. The time series stores data for each channel in a separate
     *                column
     * @param index an array of timestamp with a length of rows holding the datetime a row contains data for
     * @param data an array of with rows times columns elements. Data is interpreted as data is stored in row major
     */
    public TimeSeriesDTS32(final int rows, final int columns,
                          final MicroTimestamp[] index, Integer[] data) {
       super(rows, columns, index, data, new MicroTimestamp[rows], new Integer[rows][columns]);
   }

    @Override
    MicroTimestamp[] allocateIndexArray(int rows) {
        return new MicroTimestamp[rows];
    }

    @Override
    Integer[][] allocateDataArray(int rows, int columns) {
        return new Integer[rows][columns];
    }

    @Override
    AbstractTimeSeries<MicroTimestamp, Integer> createTimeSeries(int rows, int columns) {
        // Keeps the concrete type, so concat and slice on this class return TimeSeriesDTS32.
        return new TimeSeriesDTS32(rows, columns);
    }
}
