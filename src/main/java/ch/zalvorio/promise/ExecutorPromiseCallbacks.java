/*
 * Adapts promise callbacks so each notification runs as a task on a given executor instead of on
 * the thread that settles the promise. Each queue method wraps the matching on-handler in a
 * runnable that catches runtime exceptions and passes them to caughtException, so a failing
 * handler does not escape into the executor. Subclasses supply the handlers and caughtException.
 */
package ch.zalvorio.promise;

import java.util.concurrent.Executor;

public abstract class ExecutorPromiseCallbacks<T, C, P> implements PromiseCallbackTriggers<T, C, P>, PromiseCallbacks<T, C, P> {
    private final Executor executor;

    ExecutorPromiseCallbacks(Executor executor) {
        this.executor = executor;
    }

    private void queue(Runnable r) {
        executor.execute(r);
    }

    @Override
    public void queueThen(final T value) {
        queue(new ProtectedRunnable() {
            @Override
            public void protected_run() {
                onThen(value);
            }
        });
    }

    @Override
    public void queueCapture(final C reason) {
        queue(new ProtectedRunnable() {
            @Override
            public void protected_run() {
                onCapture(reason);
            }
        });
    }

    @Override
    public void queueExcept(final RuntimeException reason) {
        queue(new ProtectedRunnable() {
            @Override
            public void protected_run() {
                onExcept(reason);
            }
        });
    }

    @Override
    public void queueProgress(final P progress) {
        queue(new ProtectedRunnable() {
            @Override
            public void protected_run() {
                onProgress(progress);
            }
        });
    }

    /**
     * Any RuntimeException from protected_run goes to caughtException; Errors are not caught here.
     */
    abstract class ProtectedRunnable implements Runnable {
        @Override
        public final void run() {
            try {
                protected_run();
            }
            catch (RuntimeException exc) {
                caughtException(exc);
            }
        }

        abstract void protected_run();
    }
}
