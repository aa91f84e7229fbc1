/*
 * Maps one progress value to another as it passes down a chain.
 */
package ch.zalvorio.promise;

public interface ProgressTransform<P, PO> {
    PO progress(P progress);
}
