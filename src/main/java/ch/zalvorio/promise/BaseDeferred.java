/*
 * Implements a settle-once promise: a deferred stays pending until the first resolve, reject or
 * except stores the outcome under the object's lock and hands it to each listener registered so
 * far, and a listener added later receives the stored outcome at once. Each chaining method
 * creates a pending target on the same manager and executor, registers a listener that settles the
 * target from the user code's result, and returns that target, so chains are built by repeated
 * addCallbacks. Progress is forwarded only while pending.
 */
package ch.zalvorio.promise;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The promise engine. A promise settles once: a later resolve, reject or except is ignored. The
 * start callback and every callback, transform and pipe run on the executor, never inline inside
 * resolve; a RuntimeException thrown there excepts the promise that the call returned.
 */
public class BaseDeferred<T, C, P> implements Deferred<T, C, P> {
    private final PromiseManager manager;
    /**
     * Also passed to every target and factory that a chain creates, so the whole chain shares one
     * executor.
     */
    private final Executor executor;

    /**
     * The four outcome fields are written together only in settle under the lock; an except is
     * stored as REJECTED with a non-null exception, which is how trigger tells it from a reject.
     */
    private State state = State.PENDING;
    private T value;
    private C reason;
    private RuntimeException exception;

    /**
     * Listeners waiting for the settle; dropped once it happened.
     */
    private List<PromiseCallbackTriggers<T, C, P>> triggers = new ArrayList<>();

    /**
     * Resolved with value. The Void parameter only tells the constructors apart.
     */
    public BaseDeferred(PromiseManager manager, Void Null, T value) {
        // The casts pick the pending constructor among the three-argument overloads; the deferred
        // is settled before the constructor returns, so there are no listeners yet to miss.
        this(manager, (Executor) null, (StartCallback<T, C, P>) null);
        resolve(value);
    }

    /**
     * Excepted with exc when it is not null, otherwise rejected with reason.
     */
    public BaseDeferred(PromiseManager manager, Void Null, C reason, RuntimeException exc) {
        this(manager, (Executor) null, (StartCallback<T, C, P>) null);
        // When both are given, exc wins and reason is ignored.
        if (exc != null) {
            except(exc);
        } else {
            reject(reason);
        }
    }

    /**
     * Pending. A null executor means the manager's local executor; a null start gives a plain
     * deferred, otherwise start runs on the executor with this as its target.
     */
    public BaseDeferred(PromiseManager manager, Executor executor, final StartCallback<T, C, P> start) {
        this.manager = manager;
        // The local executor is looked up once here, so this deferred keeps the executor of the
        // thread that created it.
        this.executor = (executor != null) ? executor : manager.getLocalExecutor();

        if (start != null) {
            // start runs through the executor; a RuntimeException from it excepts this deferred,
            // and if start had already settled it, that except is ignored.
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        start.start(BaseDeferred.this);
                    } catch (RuntimeException e) {
                        except(e);
                    }
                }
            });
        }
    }

    /**
     * Creates the promises of one type triple on one manager and executor.
     */
    public static class BaseFactory<T, C, P> implements PromiseFactory<T, C, P> {
        private final PromiseManager manager;
        private final Executor executor;

        public BaseFactory(PromiseManager manager, Executor executor) {
            this.manager = manager;
            this.executor = executor;
        }

        private BaseDeferred<T, C, P> pending() {
            // A null factory executor falls back to the manager's local executor inside the
            // constructor.
            return new BaseDeferred<>(manager, executor, null);
        }

        @Override
        public Promise<T, C, P> resolved(T value) {
            // Each call builds a fresh deferred, so resolved, rejected and excepted return
            // already-settled promises.
            return pending().resolve(value);
        }

        @Override
        public Promise<T, C, P> rejected(C reason) {
            return pending().reject(reason);
        }

        @Override
        public Promise<T, C, P> excepted(RuntimeException exception) {
            return pending().except(exception);
        }

        @Override
        public Promise<T, C, P> promise(@NonNull StartCallback<T, C, P> startCallback) {
            return new BaseDeferred<>(manager, executor, startCallback);
        }

        @Override
        public Executor getExecutor() {
            return executor;
        }

        @Override
        public PromiseManager getManager() {
            return manager;
        }
    }

    //
    //   Deferred
    //

    @Override
    public Deferred<T, C, P> progress(P progress) {
        // The listeners are copied under the lock and notified outside it, so listener code never
        // runs while this lock is held; progress after settling is dropped.
        List<PromiseCallbackTriggers<T, C, P>> current;
        synchronized (this) {
            if (state != State.PENDING) {
                return this;
            }
            current = new ArrayList<>(triggers);
        }
        for (PromiseCallbackTriggers<T, C, P> t : current) {
            t.queueProgress(progress);
        }
        return this;
    }

    @Override
    public Promise<T, C, P> resolve() {
        return resolve(null);
    }

    @Override
    public Promise<T, C, P> resolve(T value) {
        return settle(State.FULFILLED, value, null, null);
    }

    @Override
    public Promise<T, C, P> reject() {
        return reject(null);
    }

    @Override
    public Promise<T, C, P> reject(C reason) {
        return settle(State.REJECTED, null, reason, null);
    }

    @Override
    public Promise<T, C, P> except(@NonNull RuntimeException exception) {
        return settle(State.REJECTED, null, null, exception);
    }

    private Promise<T, C, P> settle(State state, T value, C reason, RuntimeException exception) {
        List<PromiseCallbackTriggers<T, C, P>> current;
        synchronized (this) {
            // A second settle has no effect: resolve(1) followed by reject("x") leaves the value
            // 1.
            if (this.state != State.PENDING) {
                return this;
            }
            this.state = state;
            this.value = value;
            this.reason = reason;
            this.exception = exception;
            // Taking the list and nulling it in one locked step means each listener is triggered
            // once: any later addCallbacks sees a settled state and triggers by itself.
            current = triggers;
            triggers = null;
        }
        // Listeners are triggered outside the lock, in registration order.
        for (PromiseCallbackTriggers<T, C, P> t : current) {
            trigger(t);
        }
        return this;
    }

    private void trigger(PromiseCallbackTriggers<T, C, P> t) {
        // Reads the fields without the lock; it is reached only after settle wrote them, or after
        // addCallbacks saw a settled state under the lock.
        if (state == State.FULFILLED) {
            t.queueThen(value);
        } else if (exception != null) {
            t.queueExcept(exception);
        } else {
            t.queueCapture(reason);
        }
    }

    @Override
    public Executor getLocalExecutor() {
        return executor;
    }

    //
    //   Promise
    //

    @Override
    public void addCallbacks(@NonNull PromiseCallbackTriggers<T, C, P> callbacks) {
        // Registration and the pending check share the lock with settle, so a listener either
        // lands in the list that settle takes or is triggered below, never both.
        synchronized (this) {
            if (state == State.PENDING) {
                triggers.add(callbacks);
                return;
            }
        }
        trigger(callbacks);
    }

    @Override
    public synchronized boolean isSettled() {
        return state != State.PENDING;
    }

    @Override
    public synchronized State state() {
        return state;
    }

    @Override
    public PromiseManager getManager() {
        return manager;
    }

    @Override
    public synchronized T value() {
        return value;
    }

    @Override
    public Promise<T, C, P> then(ThenCallback<T> thenCallback) {
        return then(thenCallback, null, null);
    }

    @Override
    public Promise<T, C, P> then(ThenCallback<T> thenCallback, CatchCallback<C> catchCallback) {
        return then(thenCallback, catchCallback, null);
    }

    /**
     * The returned promise settles as this one did, after the callback ran; a reason returned by
     * catchCallback.exception turns the exception into that rejection.
     */
    @Override
    public Promise<T, C, P> then(final ThenCallback<T> thenCallback,
                                 final CatchCallback<C> catchCallback,
                                 final ProgressCallback<P> progressCallback) {
        // The target shares this executor, so steps chained on it run on the same executor.
        final BaseDeferred<T, C, P> target = new BaseDeferred<>(manager, executor, null);
        addCallbacks(new Chain(target) {
            @Override
            public void onThen(T value) {
                if (thenCallback != null) {
                    thenCallback.then(value);
                }
                // The value passes through unchanged; if thenCallback throws, Chain excepts target
                // instead and this line is not reached.
                target.resolve(value);
            }

            @Override
            public void onCapture(C reason) {
                if (catchCallback != null) {
                    catchCallback.capture(reason);
                }
                target.reject(reason);
            }

            @Override
            public void onExcept(RuntimeException reason) {
                if (catchCallback != null) {
                    // Whatever the callback returns, null included, becomes target's reason; a
                    // throw from it leaves target excepted through Chain.
                    target.reject(catchCallback.exception(reason));
                } else {
                    target.except(reason);
                }
            }

            @Override
            public void onProgress(P progress) {
                if (progressCallback != null) {
                    progressCallback.progress(progress);
                }
                // Progress is forwarded after the callback, and only while target is still
                // pending.
                target.progress(progress);
            }
        });
        return target;
    }

    @Override
    public Promise<T, C, P> done(@NonNull final DoneCallback callback) {
        final BaseDeferred<T, C, P> target = new BaseDeferred<>(manager, executor, null);
        addCallbacks(new Chain(target) {
            @Override
            public void onThen(T value) {
                // done runs for every outcome and before target settles, so a step chained on
                // target sees its effects.
                callback.done();
                target.resolve(value);
            }

            @Override
            public void onCapture(C reason) {
                callback.done();
                target.reject(reason);
            }

            @Override
            public void onExcept(RuntimeException reason) {
                callback.done();
                target.except(reason);
            }

            @Override
            public void onProgress(P progress) {
                target.progress(progress);
            }
        });
        return target;
    }

    @Override
    public <TO> Promise<TO, C, P> then(@NonNull ThenPipe<T, TO, C, P> thenPipe) {
        return then(thenPipe, new IdentityCatchPipe<C, TO, P>(), new IdentityProgressTransform<P>());
    }

    @Override
    public <TO, CO> Promise<TO, CO, P> then(@NonNull ThenPipe<T, TO, CO, P> thenPipe,
                                            @NonNull CatchPipe<C, TO, CO, P> catchPipe) {
        return then(thenPipe, catchPipe, new IdentityProgressTransform<P>());
    }

    /**
     * The returned promise follows the promise that the pipe returns, its progress included.
     */
    @Override
    public <TO, CO, PO> Promise<TO, CO, PO> then(@NonNull final ThenPipe<T, TO, CO, PO> thenPipe,
                                                 @NonNull final CatchPipe<C, TO, CO, PO> catchPipe,
                                                 @NonNull final ProgressTransform<P, PO> progressTransform) {
        final BaseDeferred<TO, CO, PO> target = new BaseDeferred<>(manager, executor, null);
        // The factory lets the pipe build its promise on the same manager and executor as target.
        final PromiseFactory<TO, CO, PO> factory = new BaseFactory<>(manager, executor);
        addCallbacks(new Chain(target) {
            @Override
            public void onThen(T value) {
                // target stays pending until the returned promise settles; a pipe that throws
                // excepts target through Chain.
                follow(thenPipe.then(value, factory), target);
            }

            @Override
            public void onCapture(C reason) {
                follow(catchPipe.capture(reason, factory), target);
            }

            @Override
            public void onExcept(RuntimeException reason) {
                follow(catchPipe.exception(reason, factory), target);
            }

            @Override
            public void onProgress(P progress) {
                // This promise's progress is mapped and forwarded here, while follow forwards the
                // piped promise's own progress, so target can see both.
                target.progress(progressTransform.progress(progress));
            }
        });
        return target;
    }

    /**
     * Mirrors every settle and progress of source onto target, and excepts target if one of these
     * handlers throws; target keeps only the first outcome.
     */
    private static <TO, CO, PO> void follow(Promise<TO, CO, PO> source, final Deferred<TO, CO, PO> target) {
        source.addCallbacks(new SynchronousPromiseCallbacks<TO, CO, PO>() {
            @Override
            public void onThen(TO value) {
                target.resolve(value);
            }

            @Override
            public void onCapture(CO reason) {
                target.reject(reason);
            }

            @Override
            public void onExcept(RuntimeException reason) {
                target.except(reason);
            }

            @Override
            public void onProgress(PO progress) {
                target.progress(progress);
            }

            @Override
            public void caughtException(RuntimeException e) {
                target.except(e);
            }
        });
    }

    @Override
    public <TO> Promise<TO, C, P> then(@NonNull ThenTransform<T, TO> thenTransform) {
        return then(thenTransform, new IdentityCatchTransform<C>(), new IdentityProgressTransform<P>());
    }

    @Override
    public <TO, CO> Promise<TO, CO, P> then(@NonNull ThenTransform<T, TO> thenTransform,
                                            @NonNull CatchTransform<C, CO> catchTransform) {
        return then(thenTransform, catchTransform, new IdentityProgressTransform<P>());
    }

    /**
     * The returned promise settles with the mapped value, reason or progress; a reason returned by
     * catchTransform.exception turns the exception into that rejection.
     */
    @Override
    public <TO, CO, PO> Promise<TO, CO, PO> then(@NonNull final ThenTransform<T, TO> thenTransform,
                                                 @NonNull final CatchTransform<C, CO> catchTransform,
                                                 @NonNull final ProgressTransform<P, PO> progressTransform) {
        final BaseDeferred<TO, CO, PO> target = new BaseDeferred<>(manager, executor, null);
        addCallbacks(new Chain(target) {
            @Override
            public void onThen(T value) {
                // A throw from thenTransform excepts target through Chain instead of resolving it.
                target.resolve(thenTransform.then(value));
            }

            @Override
            public void onCapture(C reason) {
                target.reject(catchTransform.capture(reason));
            }

            @Override
            public void onExcept(RuntimeException reason) {
                // An exception becomes a rejection with the mapped reason; target stays excepted
                // only if catchTransform.exception itself throws.
                target.reject(catchTransform.exception(reason));
            }

            @Override
            public void onProgress(P progress) {
                target.progress(progressTransform.progress(progress));
            }
        });
        return target;
    }

    @Override
    public <CO> Promise<T, CO, P> then(@NonNull CatchTransform<C, CO> catchTransform) {
        return then(new IdentityThenTransform<T>(), catchTransform, new IdentityProgressTransform<P>());
    }

    @Override
    public <CO> Promise<T, CO, P> then(@NonNull CatchPipe<C, T, CO, P> catchPipe) {
        return then(new IdentityThenPipe<T, CO, P>(), catchPipe, new IdentityProgressTransform<P>());
    }

    @Override
    public <PO> Promise<T, C, PO> then(@NonNull ProgressTransform<P, PO> progressTransform) {
        return then(new IdentityThenTransform<T>(), new IdentityCatchTransform<C>(), progressTransform);
    }

    /**
     * Hands this promise's rejection or exception on to target, now or once it happens; a
     * fulfilment is not handed on.
     */
    @Override
    public <TO, PO> void rejectTarget(final Deferred<TO, C, PO> target) {
        addCallbacks(new SynchronousPromiseCallbacks<T, C, P>() {
            // A fulfilment leaves target untouched, so target stays pending unless something else
            // settles it.
            @Override
            public void onThen(T value) {
            }

            @Override
            public void onCapture(C reason) {
                target.reject(reason);
            }

            @Override
            public void onExcept(RuntimeException reason) {
                target.except(reason);
            }

            @Override
            public void onProgress(P progress) {
            }

            @Override
            public void caughtException(RuntimeException e) {
                target.except(e);
            }
        });
    }

    /**
     * Runs a chained step on this promise's executor; what it throws excepts the step's target.
     */
    private abstract class Chain extends ExecutorPromiseCallbacks<T, C, P> {
        /**
         * Kept so that a throw from any handler excepts the step's target, e.g. a throwing
         * ThenTransform leaves target excepted instead of pending forever.
         */
        private final Deferred<?, ?, ?> target;

        Chain(Deferred<?, ?, ?> target) {
            // Uses the enclosing deferred's executor, so each step runs where the source promise
            // runs.
            super(executor);
            this.target = target;
        }

        @Override
        public void caughtException(RuntimeException e) {
            target.except(e);
        }
    }
}
