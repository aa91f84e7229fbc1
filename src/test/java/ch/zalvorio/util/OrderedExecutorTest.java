/*
 * Runs OrderedExecutor on a deque that stands in for the backend, so the test decides when queued
 * work runs. A task that throws must not stop the later tasks, and those run once each in the
 * order they were submitted, including one submitted after the failure.
 */
package ch.zalvorio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Test;

public class OrderedExecutorTest {
    @Test
    public void aTaskThatThrowsLeavesTheRestToRunInOrder() {
        Deque<Runnable> backend = new ArrayDeque<>();
        OrderedExecutor executor = new OrderedExecutor(backend::add);
        List<String> ran = new ArrayList<>();
        executor.execute(() -> { throw new IllegalStateException("boom"); });
        executor.execute(() -> ran.add("b"));
        // The first backend job runs the throwing task and lets its exception out.
        assertThrows(IllegalStateException.class, () -> backend.poll().run());
        executor.execute(() -> ran.add("c"));
        while (!backend.isEmpty()) {
            backend.poll().run();
        }
        assertEquals(Arrays.asList("b", "c"), ran);
    }
}
