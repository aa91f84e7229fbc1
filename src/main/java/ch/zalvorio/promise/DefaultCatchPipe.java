/*
 * Catch pipe base whose exception handler rethrows the runtime exception instead of building a
 * replacement promise.
 */
package ch.zalvorio.promise;

import android.support.annotation.NonNull;

public abstract class DefaultCatchPipe<C, TO, CO, PO> implements CatchPipe<C, TO, CO, PO> {
    @NonNull
    @Override
    public Promise<TO, CO, PO> exception(RuntimeException e, PromiseFactory<TO, CO, PO> factory) {
        throw e;
    }
}
