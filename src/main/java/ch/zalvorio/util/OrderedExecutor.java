package ch.zalvorio.util;

import android.support.annotation.NonNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs submitted tasks one at a time on backend, in submission order.
 */
public class OrderedExecutor implements Executor {
  private final AtomicBoolean running = new AtomicBoolean(false);
  private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();

  private final Executor backend;

  public OrderedExecutor(Executor backend) {
    this.backend = backend;
  }

  @Override
  public void execute(@NonNull Runnable task) {
    boolean start_it = false;
    synchronized (queue) {
      queue.offer(task);
      // Only the caller that flips running from false starts a drain, so at most one drain loop
      // runs at a time.
      if (!running.getAndSet(true)) start_it = true;
    }
    if (start_it) {
      backend.execute(new Runnable() {
        @Override
        public void run() {
          for (;;) {
            Runnable next;
            synchronized (queue) {
              next = queue.poll();
              // Clearing running under the same lock as offer means a task queued now is either
              // polled here or starts a new drain.
              if (next == null) {
                running.set(false);
                break;
              }
            }
            // Runs outside the lock so callers of execute aren't blocked by a task. A task that
            // throws hands the rest of the queue to a new drain, which keeps running set.
            try {
              next.run();
            } catch (RuntimeException e) {
              backend.execute(this);
              throw e;
            }
          }
        }
      });
    }
  }
}
