package ch.zalvorio.promise;

/**
 * Called once the promise has settled, whichever way.
 */
public interface DoneCallback {
    void done();
}
