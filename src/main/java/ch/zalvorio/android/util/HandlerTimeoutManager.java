/*
 * Schedules one-shot and periodic Runnables on an Android Handler, keyed by tokens. Each token is
 * also used as the Handler's message token, so removeCallbacksAndMessages with that token cancels
 * everything posted under it. mTokens holds the tokens that are still live: adding a duplicate is
 * rejected, a one-shot task drops its token after running, and a periodic task reposts itself
 * until its token is removed.
 */
package ch.zalvorio.android.util;

import android.os.Handler;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Set;

public class HandlerTimeoutManager implements TimeoutManager
{
    private final Handler mHandler;
    private final Set<Object> mTokens = new HashSet<>();


    public HandlerTimeoutManager(Handler handler)
    {
        mHandler = handler;
    }


    @Override
    public void removeAllTimeouts()
    {
        // Iterates over a snapshot because removeTimeout removes entries from mTokens while the
        // loop runs.
        Object[] tokens = mTokens.toArray();
        for (Object token : tokens)
        {
            removeTimeout(token);
        }
    }


    @Override
    public void removeTimeout(Object token)
    {
        if (mTokens.contains(token))
        {
            mHandler.removeCallbacksAndMessages(token);
            mTokens.remove(token);
        }
    }


    @Override
    public Object addTimeout(long ms, boolean periodic, final Runnable r)
    {
        // A fresh object can never already be in mTokens. Failure here comes only from a bad delay
        // or a failed post, and it is reported as null.
        Object token = new Object();
        if (!addTimeout(ms, periodic, token, r)) {
            token = null;
        }
        return token;
    }


    @Override
    public boolean addTimeout(final long ms, final boolean periodic, final Object token, final Runnable r)
    {
        // Rejects negative delays, a zero period that would repost without pause, and null tokens.
        if ((ms < 0) || ((ms == 0) && periodic) || (token == null)) {
            return false;
        }

        if (mTokens.contains(token)) {
            return false;
        }

        // Held in a one-element array so the Runnable can advance it. Each period moves the target
        // ms past the previous target rather than past the current time, so repeats don't drift.
        // When a run is late by more than a period, for example ms 100, next target 1200 and now
        // 1350, the target is clamped to 1350 so missed periods are not fired back to back.
        final long[] nextTime = {SystemClock.uptimeMillis() + ms};

        final Runnable periodicR = new Runnable() 
        {
            @Override
            public void run() 
            {
                r.run();
                // r may have cancelled its own token while running; in that case nothing is
                // reposted.
                if (mTokens.contains(token))
                {
                    boolean remove = true;
                    if (periodic)
                    {
                        nextTime[0] += ms;
                        long now = SystemClock.uptimeMillis();
                        if (nextTime[0] < now) {
                            nextTime[0] = now;
                        }

                        if (mHandler.postAtTime(this, token, nextTime[0])) {
                            remove = false;
                        }
                    }

                    if (remove)
                    {
                        mTokens.remove(token);
                    }
                }
            }
        };

        // The token is recorded only after the first post succeeds, so a failed post leaves
        // neither a callback nor a token behind.
        if (mHandler.postAtTime(periodicR, token, nextTime[0])) 
        {
            if (mTokens.add(token)) {
                return true;
            } else {
                // this should not happen...
                mHandler.removeCallbacksAndMessages(token);
                return false;
            }
        }
        else 
        {
            return false;
        }
    }


}
