/*
 * Maps a rejection reason or a caught exception to a new rejection reason.
 */
package ch.zalvorio.promise;

public interface CatchTransform<C, CO> {
    CO capture(C reason);

    CO exception(RuntimeException e);
}
