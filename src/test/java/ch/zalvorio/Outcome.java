package ch.zalvorio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ch.zalvorio.promise.Promise;
import ch.zalvorio.promise.SynchronousPromiseCallbacks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Records how a promise settles, and waits for it by running the main looper.
 */
public class Outcome<T, C, P> {
    public volatile boolean settled;
    public T value;
    public C reason;
    public RuntimeException exception;
    public final List<P> progress = new ArrayList<>();

    public Outcome(Promise<T, C, P> promise) {
        promise.addCallbacks(new SynchronousPromiseCallbacks<T, C, P>() {
            @Override public void onThen(T v) { value = v; settled = true; }
            @Override public void onCapture(C r) { reason = r; settled = true; }
            @Override public void onExcept(RuntimeException e) { exception = e; settled = true; }
            @Override public void onProgress(P p) { progress.add(p); }
            @Override public void caughtException(RuntimeException e) { }
        });
    }

    public static <T, C, P> Outcome<T, C, P> of(Promise<T, C, P> promise) {
        return new Outcome<>(promise).await();
    }

    public Outcome<T, C, P> await() {
        idleUntil(() -> settled);
        return this;
    }

    /** Runs what the main looper has due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until cond holds, for at most 20 s. */
    public static void idleUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
