/*
 * Catch transform base that rethrows any runtime exception rather than mapping it to a reason.
 */
package ch.zalvorio.promise;

public abstract class DefaultCatchTransform<C, CO> implements CatchTransform<C, CO> {
    @Override
    public CO exception(RuntimeException e) {
        throw e;
    }
}
