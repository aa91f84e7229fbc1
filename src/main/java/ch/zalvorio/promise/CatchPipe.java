package ch.zalvorio.promise;

import android.support.annotation.NonNull;

/**
 * Continues a chain with a new promise built from the rejection reason or the exception.
 */
public interface CatchPipe<C, TO, CO, PO> {
    @NonNull
    Promise<TO, CO, PO> capture(C reason, PromiseFactory<TO, CO, PO> factory);

    @NonNull
    Promise<TO, CO, PO> exception(RuntimeException e, PromiseFactory<TO, CO, PO> factory);
}
