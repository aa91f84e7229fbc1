/*
 * Combines a list of promises into one promise that fulfills with all their values in input order,
 * or fails with the first rejection or exception. Inputs that are already settled are read
 * directly when the combined promise starts; pending ones get executor callbacks that fill their
 * slot and count down. A shared counter and a done flag make sure the target is resolved at most
 * once, whichever input finishes last.
 */
package ch.zalvorio.promise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PromiseTools {
    @SafeVarargs
    public static <T, C, P> Promise<List<T>, C, P> all(
            final PromiseFactory<List<T>, C, P> factory,
            Promise<T, C, P>... promises)
    {
        return all(factory, Arrays.asList(promises));
    }

    public static <T, C, P> Promise<List<T>, C, P> all(
            final PromiseFactory<List<T>, C, P> factory,
            final List<Promise<T, C, P>> promises) {

        return factory.promise(new StartCallback<List<T>, C, P>() {
            @Override
            public void start(final Deferred<List<T>, C, P> target) {
                final int n = promises.size();
                // A list of n nulls, so set(i) works in any order; slot i belongs to input i.
                final List<T> result = new ArrayList<>(Collections.<T>nCopies(n, null));
                // Counts inputs not yet fulfilled; reaching zero means every slot is filled.
                final AtomicInteger rem  = new AtomicInteger(n);
                // Set by whichever path settles target first, so the other callbacks stay quiet.
                final AtomicBoolean done = new AtomicBoolean(false);

                for (int i = 0; i < n; i++) {
                    final Promise<T, C, P> p = promises.get(i);
                    switch (p.state()) {
                        case FULFILLED:
                            result.set(i, p.value());
                            rem.decrementAndGet();
                            break;
                        case REJECTED:
                            // A rejected input ends the scan at once: inputs after it get no
                            // callbacks, and its rejection is passed straight to target.
                            p.rejectTarget(target);
                            return;

                        case PENDING:
                            // Copy of i for the callback, since the loop variable is not
                            // effectively final.
                            final int idx = i;
                            p.addCallbacks(new ExecutorPromiseCallbacks<T, C, P>(factory.getExecutor()) {
                                @Override
                                public void onThen(T value) {
                                    result.set(idx, value);
                                    // Only the callback that brings the count to zero resolves;
                                    // with 3 pending inputs, the third onThen sees 0 whatever
                                    // order they finish in.
                                    if (rem.decrementAndGet() == 0 && !done.getAndSet(true)) {
                                        target.resolve(result);
                                    }
                                }

                                @Override
                                public void onCapture(C reason) {
                                    if (!done.getAndSet(true)) {
                                        target.reject(reason);
                                    }
                                }

                                @Override
                                public void onExcept(RuntimeException reason) {
                                    if (!done.getAndSet(true)) {
                                        target.except(reason);
                                    }
                                }

                                @Override
                                public void onProgress(P progress) {
                                    // Ignored
                                }

                                @Override
                                public void caughtException(RuntimeException e) {
                                    // A handler that throws settles target with that exception,
                                    // unless target is already done.
                                    if (!done.getAndSet(true)) {
                                        target.except(e);
                                    }
                                }
                            });
                    }
                }
                // Covers inputs that were all fulfilled already, including an empty list: with n =
                // 0, rem starts at 0 and target resolves with an empty list at once. If the last
                // pending callback already resolved, done blocks a second resolve.
                if (rem.get() == 0 && !done.getAndSet(true)) {
                    target.resolve(result);
                }
            }
        });
    }
}
