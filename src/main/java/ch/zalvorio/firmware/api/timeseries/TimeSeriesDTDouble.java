package ch.zalvorio.firmware.api.timeseries;

import ch.zalvorio.util.MicroTimestamp;

/**
 * Time series with a MicroTimestamp index and Double values. createTimeSeries returns this class,
 * so concat and slice results keep it.
 */
public class TimeSeriesDTDouble extends AbstractTimeSeries<MicroTimestamp, Double> {

    /**
     * Empty 0 x 0 series with null index and data arrays.
     */
    TimeSeriesDTDouble() {
        super();
    }

    TimeSeriesDTDouble(final int rows, final int columns) {
        // The Double[][] is built here because the generic parent cannot create it. Cells start as
        // null and must be filled.
        super(rows, columns, new MicroTimestamp[rows], new Double[rows][columns]);
    }

    /**
     * Instantiates a new TimeSeriesDTDouble from the parameters passed.
     * @param rows the number of rows the time series is to contain
     * @param columns the number of channels captured. The time series stores data for each channel in a separate
     *                column
     * @param index an array of timestamp with a length of rows  holding the datetime a row contains data for
     * @param data an array of rows arrays of length columns holding the data contained in the time series
     */
    public TimeSeriesDTDouble(final int rows, final int columns,
                              final MicroTimestamp[] index, Double[][] data) {
        // The parent copies index and data into the new arrays, so the arguments are not retained.
        super(rows, columns, index, data, new MicroTimestamp[rows], new Double[rows][columns]);
    }

    /**
     * Instantiates a new TimeSeriesDTDouble from the parameters passed.
     * @param rows the number of rows the time series is to contain
     * @param columns the number of channels captured. The time series stores data for each channel in a separate
     *                column
     * @param index an array of timestamp with a length of rows holding the datetime a row contains data for
     * @param data an array of with rows times columns elements. Data is interpreted as data is stored in row major
     */
    public TimeSeriesDTDouble(final int rows, final int columns,
                              final MicroTimestamp[] index, Double[] data) {
        super(rows, columns, index, data, new MicroTimestamp[rows], new Double[rows][columns]);
   }

    @Override
    MicroTimestamp[] allocateIndexArray(int rows) {
        return new MicroTimestamp[rows];
    }

    @Override
    Double[][] allocateDataArray(int rows, int columns) {
        return new Double[rows][columns];
    }

    @Override
    AbstractTimeSeries<MicroTimestamp, Double> createTimeSeries(int rows, int columns) {
        return new TimeSeriesDTDouble(rows, columns);
    }


}
