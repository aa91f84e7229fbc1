/*
 * Takes one item and returns nothing; a one-method callback type.
 */
package ch.zalvorio.util;

public interface Consumer<T> {
  void accept(T item);
}
