/*
 * Sees the fulfilled value; the chained promise keeps that same value.
 */
package ch.zalvorio.promise;

public interface ThenCallback<T> {
    void then(T value);
}
