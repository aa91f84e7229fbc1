/*
 * Maps a fulfilled value to a new promise built through the provided factory.
 */
package ch.zalvorio.promise;

import android.support.annotation.NonNull;

public interface ThenPipe<T, TO, CO, PO> {
    @NonNull
    Promise<TO, CO, PO> then(T value, PromiseFactory<TO, CO, PO> factory);
}
