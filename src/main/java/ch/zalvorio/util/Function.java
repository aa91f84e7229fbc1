/*
 * Maps one item to a result; a one-method function type.
 */
package ch.zalvorio.util;

public interface Function<T, R> {
  R apply(T item);
}
