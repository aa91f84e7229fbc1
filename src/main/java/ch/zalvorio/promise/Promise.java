/*
 * Read and chaining side of a promise with value type T, rejection reason C and progress P.
 * Callers can inspect its state, attach raw callback triggers, or chain with then; the callback
 * overloads keep the same types, while the pipe and transform overloads build a promise whose
 * value, reason or progress types may change. Pipes return a whole promise made through the given
 * factory, so a step can wait on further async work, while transforms map a value directly.
 */
package ch.zalvorio.promise;

import android.support.annotation.NonNull;

public interface Promise<T, C, P> {
    /**
     * There is no separate state for a promise settled by a runtime exception; PromiseTools.all
     * reads value only when the state is FULFILLED and uses rejectTarget when it is REJECTED.
     */
    enum State {
        PENDING,
        FULFILLED,
        REJECTED
    }

    /**
     * PromiseTools.all uses this with executor-backed triggers to learn the later outcome of a
     * pending promise.
     */
    void                  addCallbacks(@NonNull PromiseCallbackTriggers<T, C, P> callbacks);

    boolean               isSettled();
    State                 state();

    PromiseManager        getManager();
    T                     value();


    Promise<T, C, P>      then(ThenCallback<T> thenCallback);
    Promise<T, C, P>      then(ThenCallback<T> thenCallback,
                               CatchCallback<C> catchCallback);
    Promise<T, C, P>      then(ThenCallback<T> thenCallback,
                               CatchCallback<C> catchCallback,
                               ProgressCallback<P> progressCallback);


    Promise<T, C, P>      done(@NonNull DoneCallback callback);

    <TO>         Promise<TO, C, P>      then(@NonNull ThenPipe<T, TO, C, P> thenPipe);
    <TO, CO>     Promise<TO, CO, P>     then(@NonNull ThenPipe<T, TO, CO, P> thenPipe,
                                             @NonNull CatchPipe<C, TO, CO, P> catchPipe);
    <TO, CO, PO> Promise<TO, CO, PO>    then(@NonNull ThenPipe<T, TO, CO, PO> thenPipe,
                                             @NonNull CatchPipe<C, TO, CO, PO> catchPipe,
                                             @NonNull ProgressTransform<P, PO> progressTransform);

    <TO>         Promise<TO, C, P>      then(@NonNull ThenTransform<T, TO> thenTransform);
    <TO, CO>     Promise<TO, CO, P>     then(@NonNull ThenTransform<T, TO> thenTransform,
                                             @NonNull CatchTransform<C, CO> catchTransform);
    <TO, CO, PO> Promise<TO, CO, PO>    then(@NonNull ThenTransform<T, TO> thenTransform,
                                             @NonNull CatchTransform<C, CO> catchTransform,
                                             @NonNull ProgressTransform<P, PO> progressTransform);

    <CO>         Promise<T, CO, P>      then(@NonNull CatchTransform<C, CO> catchTransform);
    <CO>         Promise<T, CO, P>      then(@NonNull CatchPipe<C, T, CO, P> catchPipe);

    <PO>         Promise<T, C, PO>      then(@NonNull ProgressTransform<P, PO> progressTransform);

    <TO, PO>     void                   rejectTarget(Deferred<TO, C, PO> target);
}
