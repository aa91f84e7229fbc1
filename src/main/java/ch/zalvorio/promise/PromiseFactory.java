/*
 * Makes promises that share one executor and manager: ones already resolved, rejected or excepted,
 * or one driven by a start callback that receives its deferred.
 */
package ch.zalvorio.promise;

import android.support.annotation.NonNull;

import java.util.concurrent.Executor;

public interface PromiseFactory<T, C, P> {
    Promise<T, C, P> resolved(T value);
    Promise<T, C, P> rejected(C reason);
    Promise<T, C, P> excepted(RuntimeException exception);
    Promise<T, C, P> promise(@NonNull StartCallback<T, C, P> startCallback);

    Executor         getExecutor();
    PromiseManager   getManager();
}
