package ch.zalvorio.promise;

/**
 * Receives a promise's settle and progress events, see Promise.addCallbacks.
 */
public interface PromiseCallbackTriggers<T, C, P> {
    void queueThen(T value);

    void queueCapture(C reason);

    void queueExcept(RuntimeException reason);

    void queueProgress(P progress);
}
