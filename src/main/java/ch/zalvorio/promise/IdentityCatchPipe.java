/*
 * Catch pipe that turns a rejection reason into a new promise rejected with the same reason.
 */
package ch.zalvorio.promise;

import android.support.annotation.NonNull;

public class IdentityCatchPipe<C, TO, PO> extends DefaultCatchPipe<C, TO, C, PO> {
    @NonNull
    @Override
    public Promise<TO, C, PO> capture(C reason, PromiseFactory<TO, C, PO> factory) {
        return factory.rejected(reason);
    }
}
