/*
 * Then pipe that wraps the fulfilled value in a new promise already resolved with it.
 */
package ch.zalvorio.promise;

import android.support.annotation.NonNull;

public class IdentityThenPipe<T, CO, PO> implements ThenPipe<T, T, CO, PO> {
    @NonNull
    @Override
    public Promise<T, CO, PO> then(T value, PromiseFactory<T, CO, PO> factory) {
        return factory.resolved(value);
    }
}
