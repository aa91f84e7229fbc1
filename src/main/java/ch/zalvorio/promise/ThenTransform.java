/*
 * Maps a fulfilled value to the value of the next promise.
 */
package ch.zalvorio.promise;

public interface ThenTransform<T, TO> {
    TO then(T value);
}
