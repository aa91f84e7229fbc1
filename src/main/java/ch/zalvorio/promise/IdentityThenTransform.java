/*
 * Then transform that returns the fulfilled value unchanged.
 */
package ch.zalvorio.promise;

public class IdentityThenTransform<T> implements ThenTransform<T, T> {
    @Override
    public T then(T value) {
        return value;
    }
}
