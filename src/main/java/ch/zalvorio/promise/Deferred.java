/*
 * Writable side of a promise: the holder reports progress and settles it with a value, a rejection
 * reason or a runtime exception.
 */
package ch.zalvorio.promise;

import android.support.annotation.NonNull;

public interface Deferred<T, C, P> extends Promise<T, C, P>, PromiseManager {
    Deferred<T, C, P> progress(P progress);

    Promise<T, C, P>  resolve();
    Promise<T, C, P>  resolve(T value);

    Promise<T, C, P>  reject();
    Promise<T, C, P>  reject(C reason);

    Promise<T, C, P>  except(@NonNull RuntimeException exception);
}
