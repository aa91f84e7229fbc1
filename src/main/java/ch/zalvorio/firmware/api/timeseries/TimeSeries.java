package ch.zalvorio.firmware.api.timeseries;

/**
 * A matrix of values, one row per index entry and one column per channel; see AbstractTimeSeries.
 */
public interface TimeSeries<T, V> {
    int[] getShape();

    int getLength();

    T[] getIndex();

    V[][] getData();

    TimeSeries concat(TimeSeries<T, V>[] other);

    TimeSeries concatColumns(TimeSeries<T, V>[] other);

    TimeSeries slice(Integer start, Integer end);

    TimeSeries sliceColumns(Integer start, Integer end);
}
