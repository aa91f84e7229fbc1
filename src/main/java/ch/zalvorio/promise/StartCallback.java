/*
 * Starts a new promise's work, given the deferred that it settles.
 */
package ch.zalvorio.promise;

public interface StartCallback<T, C, P> {
    void start(Deferred<T, C, P> target);
}
