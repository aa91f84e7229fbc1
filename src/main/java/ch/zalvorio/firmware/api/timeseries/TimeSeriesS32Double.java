package ch.zalvorio.firmware.api.timeseries;

/**
 * This class implements a time series where the index is a 32bit integer and values are stored as doubles
 */
public class TimeSeriesS32Double extends AbstractTimeSeries<Integer, Double> {

    /**
     * Empty 0 x 0 series with null index and data arrays; only shape and length are set.
     */
    TimeSeriesS32Double() {
        super();
    }

    TimeSeriesS32Double(final int rows, final int columns) {
        // Cells start as null until written.
        super(rows, columns, new Integer[rows], new Double[rows][columns]);
    }

    /**
     * Instantiates a new TimeSeriesS32Double from the parameters passed.
     * @param rows the number of rows the time series is to contain
     * @param columns the number of channels captured. The time series stores data for each channel in a separate
     *                column
     * @param index an array with a length of rows holding the index value a row contains data for
     * @param data an array of rows arrays of length columns holding the data contained in the time series
     */
    public TimeSeriesS32Double(final int rows, final int columns,
                          final Integer[] index, Double[][] data) {
        // The parent copies index and data into the new arrays and throws
        // InvalidParameterException on a size mismatch.
        super(rows, columns, index, data, new Integer[rows], new Double[rows][columns]);
    }

    /**
     * Instantiates a new TimeSeriesS32Double from the parameters passed.
     * @param rows the number of rows the time series is to contain
     * @param columns the number of channels captured. The time series stores data for each channel in a separate
     *                column
     * @param index an array with a length of rows holding the index value a row contains data for
     * @param data an array of with rows times columns elements. Data is interpreted as data is stored in row major
     */
    public TimeSeriesS32Double(final int rows, final int columns,
                          final Integer[] index, Double[] data) {
        super(rows, columns, index, data, new Integer[rows], new Double[rows][columns]);
    }

    @Override
    Integer[] allocateIndexArray(int rows) {
        return new Integer[rows];
    }

    @Override
    Double[][] allocateDataArray(int rows, int columns) {
        return new Double[rows][columns];
    }

    @Override
    AbstractTimeSeries<Integer, Double> createTimeSeries(int rows, int columns) {
        // Keeps the concrete type, so concat and slice results stay TimeSeriesS32Double.
        return new TimeSeriesS32Double(rows, columns);
    }


}
