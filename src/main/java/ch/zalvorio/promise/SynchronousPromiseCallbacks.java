/*
 * Delivers each promise notification by calling the matching handler directly on the calling
 * thread, and routes any runtime exception it throws to caughtException. It is the inline
 * counterpart of the executor-based callbacks.
 */
package ch.zalvorio.promise;

public abstract class SynchronousPromiseCallbacks<T, C, P> implements PromiseCallbackTriggers<T, C, P>, PromiseCallbacks<T, C, P> {
    @Override
    public void queueThen(T value) {
        try {
            onThen(value);
        }
        catch (RuntimeException e) {
            // An exception thrown by caughtException itself propagates to the caller.
            caughtException(e);
        }
    }

    @Override
    public void queueCapture(C reason) {
        try {
            onCapture(reason);
        }
        catch (RuntimeException e) {
            caughtException(e);
        }
    }

    @Override
    public void queueExcept(RuntimeException reason) {
        try {
            onExcept(reason);
        }
        catch (RuntimeException e) {
            caughtException(e);
        }
    }

    @Override
    public void queueProgress(P progress) {
        try {
            onProgress(progress);
        }
        catch (RuntimeException e) {
            caughtException(e);
        }
    }
}
