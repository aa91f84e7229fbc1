/*
 * Catch transform that passes the rejection reason through unchanged.
 */
package ch.zalvorio.promise;

public class IdentityCatchTransform<C> extends DefaultCatchTransform<C, C> {
    @Override
    public C capture(C reason) {
        return reason;
    }
}
