/*
 * Collects fed values over windows of period milliseconds on the uptime clock, tracking count,
 * sum, minimum and maximum. On the first feed after a window has passed, it calls the abstract log
 * with either the sum per elapsed second (THROUGHPUT) or the mean per value (AVERAGE), then starts
 * a new window. Subclasses supply zero, add and divide; Double supplies double arithmetic and
 * leaves log abstract.
 */
package ch.zalvorio.android.firmware.api.link;

import android.os.SystemClock;

/**
 *
 * a generic statistics logger
 *
 */
public abstract class StatisticsLogger<T extends Comparable<T>>
{
  public enum Type
  {
    THROUGHPUT,
    AVERAGE
  }

  final Type t;
  final long period;
  T accumulator;
  long counter;
  T min = null;
  T max = null;
  long start_t;

  public StatisticsLogger(Type t, long period)
  {
    this.t = t;
    this.period = period;
    this.accumulator = zero();
    this.counter = 0;
    this.start_t = SystemClock.uptimeMillis();
  }

  public void feed(T value)
  {
    long the_time = SystemClock.uptimeMillis();

    counter++;

    if (min == null || min.compareTo(value) > 0)
    {
      min = value;
    }

    if (max == null || max.compareTo(value) < 0)
    {
      max = value;
    }

    accumulator = add(accumulator, value);

    // logging?

    long dt = the_time - start_t;
    // A report happens only inside feed, so no feeds means no report. Example: with period 1000, a
    // feed at 1200 ms bringing the sum to 600 makes THROUGHPUT log 600 / 1.2 = 500.
    if (dt > period)
    {
      double dt_f = ((double) dt) * 0.001; // ms -> s

      switch (t)
      {
        case THROUGHPUT:
        {
          log(divide(accumulator, dt_f),
              dt_f,
              min,
              max);
        }
        break;

        case AVERAGE:
        {
          // feed has already incremented counter, so it is at least 1 here.
          if (counter > 0)
          {
            log(divide(accumulator, counter),
                dt_f,
                min,
                max);
          }
          else
          {
            log(accumulator,
                dt_f,
                min,
                max);
          }
        }
        break;
      }

      // reset stats
      counter = 0;
      accumulator = zero();
      min = max = null;
      // The new window starts at the time of the feed that triggered the report; that value was
      // counted in the window just reported.
      start_t = the_time;
    }
  }

  public abstract void log(T total, double elapsed, T min, T max);

  public abstract T add(T t1, T t2);

  public abstract T zero();

  public abstract T divide(T value, double factor);

  /**
   * Implementation of a double statistics logger
   */
  public static abstract class Double extends StatisticsLogger<java.lang.Double>
  {
    public Double(Type t, long period)
    {
      super(t, period);
    }

    @Override
    public java.lang.Double zero()
    {
      return 0d;
    }

    @Override
    public java.lang.Double add(java.lang.Double t1, java.lang.Double t2)
    {
      return t1 + t2;
    }

    @Override
    public java.lang.Double divide(java.lang.Double value, double factor)
    {
      return value / factor;
    }
  }
}
