package ch.zalvorio.android.util;

/**
 * Runs a Runnable after a delay, once or periodically; a token identifies each timeout.
 */
public interface TimeoutManager
{
    void removeAllTimeouts();

    void removeTimeout(Object token);

    /**
     * Returns the new timeout's token, or null when it could not be added.
     */
    Object addTimeout(long ms, boolean periodic, Runnable r);

    /**
     * Returns false when the token is null or already in use, or the delay is invalid.
     */
    boolean addTimeout(long ms, boolean periodic, Object token, Runnable r);
}
