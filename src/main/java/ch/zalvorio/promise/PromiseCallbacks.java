package ch.zalvorio.promise;

public interface PromiseCallbacks<T, C, P> {
    void onThen(T value);

    void onCapture(C reason);

    void onExcept(RuntimeException reason);

    void onProgress(P progress);

    /**
     * Receives a RuntimeException thrown by one of the callbacks above.
     */
    void caughtException(RuntimeException e);
}
