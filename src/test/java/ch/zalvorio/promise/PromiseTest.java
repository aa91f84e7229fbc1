/*
 * Exercises the promise library through AndroidPromise under Robolectric. Callbacks run after a
 * promise settles, not inside resolve. then with callbacks, transforms and pipes maps values,
 * reasons and exceptions. A promise settles only once, and PromiseTools.all keeps the input order.
 * AsyncWorkQueue starts items by priority within its concurrency and settles its result on finish
 * or abort. Outcome reduces a promise to the value, reason, exception, progress and settled flag
 * that the assertions read.
 */
package ch.zalvorio.promise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ch.zalvorio.Outcome;
import ch.zalvorio.android.promise.AndroidPromise;
import ch.zalvorio.util.AsyncWorkQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromiseTest {
    /**
     * One shared exception object, so assertSame can prove that this exact instance came through
     * and not a wrapper.
     */
    private static final IllegalStateException BOOM = new IllegalStateException("boom");

    private static <T> Promise<T, String, Integer> ok(T value) {
        return AndroidPromise.resolved(value);
    }

    private static <T> PromiseFactory<T, String, Integer> factory() {
        PromiseManager manager = AndroidPromise.resolved(0).getManager();
        // The manager is taken from a throwaway resolved promise, so the factory shares the
        // manager and local executor of the AndroidPromise instances.
        return new BaseDeferred.BaseFactory<>(manager, manager.getLocalExecutor());
    }

    private static Promise<Integer, String, Integer> failed() {
        return AndroidPromise.rejected("no");
    }

    private static Promise<Integer, String, Integer> thrown() {
        return AndroidPromise.excepted(BOOM);
    }

    /**
     * Records which of the two callbacks ran. The returned promise keeps the input's types,
     * because a ThenCallback gives no new value.
     */
    private static Promise<Integer, String, Integer> plainCallback(Promise<Integer, String, Integer> p, final List<String> seen) {
        return p.then(v -> seen.add("then " + v), new DefaultCatchCallback<String>() {
            @Override public void capture(String r) { seen.add("capture " + r); }
        });
    }

    @Test
    public void callbacksKeepTheTypesAndRunOnTheExecutor() {
        List<String> seen = new ArrayList<>();
        // null gives the deferred no start work; the test settles it by hand.
        Deferred<Integer, String, Integer> d = new AndroidPromise<>(null);
        Promise<Integer, String, Integer> p = plainCallback(d, seen);
        d.resolve(7);
        // The assertion fails if resolve runs callbacks itself, so they must be dispatched to the
        // executor.
        assertTrue("no callback inside resolve", seen.isEmpty());
        // p follows d, so it carries d's value 7.
        assertEquals(Integer.valueOf(7), Outcome.of(p).value);

        assertEquals("no", Outcome.of(plainCallback(failed(), seen)).reason);
        assertSame(BOOM, Outcome.of(plainCallback(thrown(), seen)).exception);
        // The excepted promise from thrown() reached neither callback and its exception came
        // through unchanged, so seen holds only two entries.
        assertEquals(Arrays.asList("then 7", "capture no"), seen);

        // A throwing callback excepts the promise that then returned.
        assertSame(BOOM, Outcome.of(ok(1).then((ThenCallback<Integer>) v -> { throw BOOM; })).exception);
    }

    @Test
    public void catchCallbackExceptionTurnsAnExceptionIntoAReason() {
        // exception returns a reason here, so the excepted input becomes a rejected promise: boom
        // becomes from boom.
        Outcome<Integer, String, Integer> o = Outcome.of(thrown().then(null, new CatchCallback<String>() {
            @Override public void capture(String r) { }
            @Override public String exception(RuntimeException e) { return "from " + e.getMessage(); }
        }));
        assertEquals("from boom", o.reason);
    }

    @Test
    public void transformsMapValueReasonAndException() {
        CatchTransform<String, Integer> toCode = new CatchTransform<String, Integer>() {
            @Override public Integer capture(String r) { return r.length(); }
            @Override public Integer exception(RuntimeException e) { return -1; }
        };
        ThenTransform<Integer, String> show = v -> "v" + v;

        assertEquals("v3", Outcome.of(ok(3).then(show, toCode)).value);
        // failed() rejects with no, and capture maps that to its length 2, which stays a reason
        // and does not become a value.
        assertEquals(Integer.valueOf(2), Outcome.of(failed().then(show, toCode)).reason);
        // exception maps BOOM to -1, and that result is also delivered as a reason.
        assertEquals(Integer.valueOf(-1), Outcome.of(thrown().then(show, toCode)).reason);
        // The identity catch transform keeps an exception an exception.
        assertSame(BOOM, Outcome.of(thrown().then(show)).exception);
    }

    @Test
    public void pipesAreFollowedWholeWithTheirProgress() {
        final Deferred<String, String, Integer> inner = new AndroidPromise<>(null);
        // The outer promise follows inner, which is settled by hand after the pipe returned it.
        // Both the progress 50 and the value piped must reach the outer Outcome.
        Outcome<String, String, Integer> o = new Outcome<>(ok(1).then(new ThenPipe<Integer, String, String, Integer>() {
            @Override public Promise<String, String, Integer> then(Integer v, PromiseFactory<String, String, Integer> f) {
                return inner;
            }
        }));
        Outcome.idle();
        inner.progress(50);
        inner.resolve("piped");
        o.await();
        assertEquals("piped", o.value);
        assertEquals(Arrays.asList(50), o.progress);

        // A rejection goes through the catch pipe; an exception through the default one rethrows.
        CatchPipe<String, Integer, String, Integer> retry = new DefaultCatchPipe<String, Integer, String, Integer>() {
            @Override public Promise<Integer, String, Integer> capture(String r, PromiseFactory<Integer, String, Integer> f) {
                // The rejection no becomes the value 99; the identity pipe passes values through
                // unchanged.
                return f.resolved(99);
            }
        };
        ThenPipe<Integer, Integer, String, Integer> same = new IdentityThenPipe<>();
        assertEquals(Integer.valueOf(99), Outcome.of(failed().then(same, retry)).value);
        // DefaultCatchPipe overrides only capture here, so BOOM passes through unchanged.
        assertSame(BOOM, Outcome.of(thrown().then(same, retry)).exception);
    }

    @Test
    public void aSecondSettleIsIgnored() {
        Deferred<Integer, String, Integer> d = new AndroidPromise<>(null);
        d.resolve(1);
        // Once d holds 1, the later reject and except change nothing, so reason stays null.
        d.reject("late");
        d.except(BOOM);
        Outcome<Integer, String, Integer> o = Outcome.of(d);
        assertEquals(Integer.valueOf(1), o.value);
        assertNull(o.reason);
    }

    @Test
    public void startThatThrowsExceptsThePromise() {
        // A start function that throws excepts its own promise with that same exception.
        assertSame(BOOM, Outcome.of(new AndroidPromise<Integer, String, Integer>(t -> { throw BOOM; })).exception);
    }

    @Test
    public void allKeepsInputOrderAndTheFirstRejectionWins() {
        PromiseFactory<List<Integer>, String, Integer> factory = factory();
        Deferred<Integer, String, Integer> late = new AndroidPromise<>(null);
        // late is settled only after all was built; the list still follows argument order, so it
        // reads 1, 2, 3.
        Promise<List<Integer>, String, Integer> all = PromiseTools.all(factory, late, ok(2), ok(3));
        late.resolve(1);
        assertEquals(Arrays.asList(1, 2, 3), Outcome.of(all).value);

        Deferred<Integer, String, Integer> first = new AndroidPromise<>(null);
        Deferred<Integer, String, Integer> second = new AndroidPromise<>(null);
        Promise<List<Integer>, String, Integer> both = PromiseTools.all(factory, first, second);
        Outcome.idle();
        // second is rejected before first, so its reason wins although first comes first in the
        // argument list.
        second.reject("second");
        first.reject("first");
        assertEquals("second", Outcome.of(both).reason);
        // A single rejection among resolved inputs rejects the combined promise with that reason.
        assertEquals("no", Outcome.of(PromiseTools.all(factory, ok(1), failed())).reason);
    }

    /** Items finish when the test resolves them; the order they start in is recorded. */
    private static class Queue extends AsyncWorkQueue<Integer, String, String, String, Integer> {
        /**
         * Items in the order workFunction was called for them.
         */
        final List<String> started = new ArrayList<>();
        /**
         * One deferred per started item; the test settles them to end each item.
         */
        final List<Deferred<Void, String, Integer>> running = new ArrayList<>();
        /**
         * The most items that were unsettled at once, counted each time an item starts.
         */
        int maxRunning = 0;

        Queue(int concurrency) {
            // The factory is built like factory(), so the queue's result promise shares the test's
            // manager.
            super(4, concurrency, null, PromiseTest.<String>factory());
        }

        @Override
        protected void startFunction(AsyncWorkQueue<Integer, String, String, String, Integer> q, PromiseFactory<Void, String, Integer> f) {
        }

        @Override
        protected Promise<Void, String, Integer> workFunction(String item, AsyncWorkQueue<Integer, String, String, String, Integer> q, PromiseFactory<Void, String, Integer> f) {
            started.add(item);
            Deferred<Void, String, Integer> d = new AndroidPromise<>(null);
            running.add(d);
            // The new deferred is counted too, so the value stays 2 only if no more than two items
            // ever run together.
            maxRunning = Math.max(maxRunning, (int) running.stream().filter(r -> !r.isSettled()).count());
            return d;
        }
    }

    @Test
    public void workQueueRunsHigherPriorityFirstWithinItsConcurrency() {
        Queue q = new Queue(2);
        Outcome.idle();
        q.queueWork(1, "low");
        q.queueWork(5, "high");
        q.queueWork(3, "mid");
        Outcome.idleUntil(() -> q.running.size() == 2);
        // With priorities 1, 5 and 3 and two slots, 5 and 3 start first, and low waits.
        assertEquals(Arrays.asList("high", "mid"), q.started);

        // finish drops what waits and resolves once the running items are done.
        Outcome<String, String, Integer> o = new Outcome<>(q.getResultPromise());
        // finish drops the waiting low item; the result may only resolve once both running items
        // have been resolved.
        q.finish("done");
        q.running.get(0).resolve();
        Outcome.idle();
        // One running item is still unsettled, so the result must stay pending.
        assertFalse(o.settled);
        q.running.get(1).resolve();
        assertEquals("done", o.await().value);
        assertEquals(2, q.started.size());
        // low never started and no more than two items ran together.
        assertEquals(2, q.maxRunning);
    }

    /** Two running items finish in one turn of the looper while one item waits. */
    @Test
    public void workQueueGivesAWaitingItemOneSlotWhenTwoFinishTogether() {
        Queue q = new Queue(2);
        Outcome.idle();
        q.queueWork(1, "a");
        q.queueWork(1, "b");
        q.queueWork(1, "c");
        Outcome.idleUntil(() -> q.running.size() == 2);
        Outcome<String, String, Integer> o = new Outcome<>(q.getResultPromise());
        q.running.get(0).resolve();
        q.running.get(1).resolve();
        // Both slots were freed back to back, and c, the only item waiting, takes one of them.
        Outcome.idleUntil(() -> q.running.size() == 3);
        // One more turn would show c started in the second freed slot, but started must list it
        // only once.
        Outcome.idle();
        assertEquals(Arrays.asList("a", "b", "c"), q.started);
        // finish was never called, so the result stays pending while c runs.
        assertFalse(o.settled);
    }

    @Test
    public void workQueueFinishedBeforeAnItemStartsResolves() {
        Queue q = new Queue(1);
        Outcome.idle();
        q.queueWork(1, "a");
        // finish comes before the looper has started a, so a is dropped and the result resolves
        // with done.
        q.finish("done");
        assertEquals("done", Outcome.of(q.getResultPromise()).value);
        assertTrue(q.started.isEmpty());
    }

    @Test
    public void workQueueAbortRejects() {
        Queue q = new Queue(1);
        Outcome.idle();
        q.queueWork(1, "a");
        Outcome.idleUntil(() -> q.running.size() == 1);
        // abort rejects the result with its reason even though a's deferred was never settled.
        q.abort("stop");
        assertEquals("stop", Outcome.of(q.getResultPromise()).reason);
    }
}
