/*
 * Sees each progress value; the chain forwards that value unchanged afterwards.
 */
package ch.zalvorio.promise;

public interface ProgressCallback<P> {
    void progress(P progress);
}
