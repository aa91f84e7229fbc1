package ch.zalvorio.util;

/**
 * A point in time in microseconds, compared by value.
 */
public final class MicroTimestamp {
  public final long ts;

  public MicroTimestamp(long ts) {
    this.ts = ts;
  }

  @Override
  public boolean equals(Object o) {
    return (o instanceof MicroTimestamp) && ((MicroTimestamp) o).ts == ts;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(ts);
  }
}
