package ch.zalvorio.firmware.api.timeseries;

/**
 * Integer index with Integer values. TimeSeriesParser produces this class for buffers with an S16
 * or S32 index.
 */
public class TimeSeriesS32S32 extends AbstractTimeSeries<Integer, Integer> {

    TimeSeriesS32S32() {
        super();
    }

    /**
     * Integer[][] whose cells are null until written; createTimeSeries uses this for concat and
     * slice results.
     */
    TimeSeriesS32S32(final int rows, final int columns) {
        super(rows, columns, new Integer[rows], new Integer[rows][columns]);
    }

    /**
     * Instantiates a new TSS32S32 Time Series from the parameters passed.
     * @param rows the number of rows the time series is to contain
     * @param columns the number of channels captured. The time series stores data for each channel in a separate
     *                column
     * @param index an array with a length of rows holding the index value a row contains data for
     * @param data an array of rows arrays of length columns holding the data contained in the time series
     */
    public TimeSeriesS32S32(final int rows, final int columns,
                          final Integer[] index, Integer[][] data) {
        super(rows, columns, index, data, new Integer[rows], new Integer[rows][columns]);
    }

    /**
     * Instantiates a new TSS32S32 Time Series from the parameters passed.
     * @param rows the number of rows the time series is to contain
     * @param columns the number of channels captured. The time series stores data for each channel in a separate
     *                column
     * @param index an array with a length of rows holding the index value a row contains data for
     * @param data an array of with rows times columns elements. Data is interpreted as data is stored in row major
     */
    public TimeSeriesS32S32(final int rows, final int columns,
                          final Integer[] index, Integer[] data) {
        // Flat row-major data. The parent requires data.length == rows * columns and copies it row
        // by row.
        super(rows, columns, index, data, new Integer[rows], new Integer[rows][columns]);
   }

    @Override
    Integer[] allocateIndexArray(int rows) {
        return new Integer[rows];
    }

    @Override
    Integer[][] allocateDataArray(int rows, int columns) {
        return new Integer[rows][columns];
    }

    @Override
    AbstractTimeSeries<Integer, Integer> createTimeSeries(int rows, int columns) {
        // Keeps the concrete type, so concat and slice results stay TimeSeriesS32S32.
        return new TimeSeriesS32S32(rows, columns);
    }
}
