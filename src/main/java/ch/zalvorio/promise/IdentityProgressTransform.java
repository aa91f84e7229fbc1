/*
 * Progress transform that forwards each progress value as it is.
 */
package ch.zalvorio.promise;

public class IdentityProgressTransform<P> implements ProgressTransform<P, P> {
    @Override
    public P progress(P progress) {
        return progress;
    }
}
