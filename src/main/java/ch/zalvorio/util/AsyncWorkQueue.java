/*
 * Runs queued work items through an async work function, highest priority first, with at most a
 * fixed number running at once, and exposes one result promise. The constructor creates that
 * promise; its start callback stores the deferred and calls startFunction. Each queueWork adds an
 * item and calls checkWork, which reserves a slot and chains steps that poll the best item, run
 * workFunction, then free the slot and look for more. finish and abort settle the result, with
 * finish waiting until running items complete; a rejection or exception from any item aborts the
 * queue.
 */
package ch.zalvorio.util;

import android.support.annotation.NonNull;

import ch.zalvorio.promise.BaseDeferred;
import ch.zalvorio.promise.CatchCallback;
import ch.zalvorio.promise.Deferred;
import ch.zalvorio.promise.Promise;
import ch.zalvorio.promise.PromiseFactory;
import ch.zalvorio.promise.StartCallback;
import ch.zalvorio.promise.ThenCallback;
import ch.zalvorio.promise.ThenPipe;

import java.util.Comparator;
import java.util.PriorityQueue;

public abstract class AsyncWorkQueue<P extends Comparable<P>, T, R, E, PFP> {
    /**
     * Queue entry ordered by descending priority, then by ascending insertion index, so items of
     * equal priority run first in, first out.
     */
    private class WorkItem implements Comparable<WorkItem> {
        private P      priority;
        private int    index;
        private T      item;

        WorkItem(P priority, int index, T item) {
            this.priority = priority;
            this.index    = index;
            this.item     = item;
        }

        @Override
        public int compareTo(@NonNull WorkItem o) {
            // Negated so a higher priority sorts first in the min-heap PriorityQueue; with
            // priorities 5 and 2, 5.compareTo(2) is positive, the negation is negative, so 5 comes
            // out first.
            int priority = -this.priority.compareTo(o.priority);

            return priority == 0
                ? this.index < o.index ? -1 : this.index > o.index ? 1 : 0
                : priority;
        }
    }

    /**
     * Slot count given at construction; concurrency equal to it means nothing is running.
     */
    private int      concurrencyInitial;

    /**
     * Free slots: decremented when a run is scheduled and incremented when it completes.
     */
    private int      concurrency;
    /**
     * Slots taken whose item is not polled yet: those items are spoken for.
     */
    private int      pendingPolls;
    /**
     * Set by finish or abort; later queueWork calls are ignored.
     */
    private boolean  finished;
    /**
     * True while finish waits for running items before resolving with finishDeferredResult.
     */
    private boolean  finishDeferred;
    private R        finishDeferredResult;

    private PriorityQueue<WorkItem>     workItems;
    /**
     * Insertion counter giving each item its tie-break index.
     */
    private int                         counter;

    private PromiseFactory<R, E, PFP>       factory;
    /**
     * Factory for per-item promises, sharing manager and executor with factory.
     */
    private PromiseFactory<Void, E, PFP>    itemFactory;

    /**
     * Stays null until the start callback runs; finish, abort and progress dereference it.
     */
    private Deferred<R, E, PFP>             deferred;
    private Promise<R, E, PFP>              promise;

    public AsyncWorkQueue(int initPriorityQueueCapacity, int concurrency, final Comparator<P> priorityCompareFn, final PromiseFactory<R, E, PFP> factory) {
        this.concurrencyInitial = concurrency;
        this.concurrency        = concurrency;
        this.pendingPolls       = 0;
        this.finished           = false;
        this.finishDeferred     = false;
        this.finishDeferredResult = null;
        this.counter            = 0;
        this.factory            = factory;
        this.itemFactory        = new BaseDeferred.BaseFactory<>(factory.getManager(), factory.getExecutor());

        if (priorityCompareFn == null) {
            // A null comparator makes the queue use WorkItem.compareTo, which relies on the
            // natural order of P.
            workItems = new PriorityQueue<>(initPriorityQueueCapacity, null);
        } else {
            workItems = new PriorityQueue<>(initPriorityQueueCapacity, new Comparator<WorkItem>() {
                @Override
                public int compare(WorkItem o1, WorkItem o2) {
                    // Same ordering as compareTo, but with the supplied comparator for priorities.
                    int priority = -priorityCompareFn.compare(o1.priority, o2.priority);

                    return priority == 0
                        ? o1.index < o2.index ? -1 : o1.index > o2.index ? 1 : 0
                        : priority;
                }
            });
        }

        this.deferred = null;
        // Any rejection or exception of the result promise aborts the queue; when abort itself
        // settled it, finished is already set, so this second abort does nothing.
        this.promise  = factory
                .promise(new StartCallback<R, E, PFP>() {
                    @Override
                    public void start(Deferred<R, E, PFP> target) {
                        AsyncWorkQueue.this.deferred = target;
                        startFunction(AsyncWorkQueue.this, itemFactory);
                    }
                })
                .then(null, new CatchCallback<E>() {
                    @Override
                    public void capture(E reason) {
                        abort(reason);
                    }

                    @Override
                    public E exception(RuntimeException e) {
                        abort(e);
                        // Rethrown so the chain stays failed after aborting.
                        throw e;
                    }
                });

    }

    /**
     * Called from checkWork when no item waits and no slot is in use; a subclass can queue more
     * work or call finish here.
     */
    protected void queueEmptyHook(AsyncWorkQueue<P, T, R, E, PFP> workQueue, PromiseFactory<Void, E, PFP> factory) {

    }

    public Promise<R, E, PFP> getResultPromise() {
        return this.promise;
    }

    /**
     * Items queued after finish or abort are dropped silently.
     */
    public void queueWork(P priority, T item) {
        if (!this.finished) {
            this.workItems.add(new WorkItem(priority, counter++, item));

            checkWork();
        }
    }

    /**
     * Clears waiting items and resolves at once only if nothing is running; otherwise it stores
     * the result for the last completing run to deliver.
     */
    public void finish(R result) {
        if (!this.finished) {
            this.finished = true;
            this.workItems.clear();
            if (this.concurrency == this.concurrencyInitial) {
                this.deferred.resolve(result);
            } else {
                this.finishDeferred = true;
                this.finishDeferredResult = result;
            }
        }
    }

    public void abort(E reason) {
        // A stored pending finish becomes a rejection instead; otherwise the first abort wins and
        // later ones do nothing.
        if (this.finishDeferred) {
            this.finishDeferred = false;
            this.deferred.reject(reason);
        } else if (!this.finished) {
            this.finished = true;
            this.workItems.clear();
            this.deferred.reject(reason);
        }
    }

    public void abort(RuntimeException e) {
        // Same rules as the reason overload, settling with the exception.
        if (this.finishDeferred) {
            this.finishDeferred = false;
            this.deferred.except(e);
        } else if (!this.finished) {
            this.finished = true;
            this.workItems.clear();
            this.deferred.except(e);
        }

    }

    public void progress(PFP progress) {
        // Forwards progress to the result promise, so it needs the start callback to have run.
        this.deferred.progress(progress);
    }

    /**
     * Starts at most one item per call; each completed run calls it again, so slots refill one at
     * a time. With no free slot or no unreserved item, it calls queueEmptyHook only when the queue
     * is fully idle.
     */
    private void checkWork() {
        if (concurrency > 0 && this.workItems.size() > pendingPolls) {
            // The slot is taken before the item is polled, so repeated calls start at most
            // concurrency items, and only for an item that no pending poll will take.
            concurrency--;
            pendingPolls++;

            // Starts from an already resolved promise so polling, work and bookkeeping run as
            // chained promise steps rather than inside checkWork.
            this.factory
                .resolved(null)
                .then(new ThenPipe<R, T, E, PFP>() {
                    @NonNull
                    @Override
                    public Promise<T, E, PFP> then(R value, PromiseFactory<T, E, PFP> factory) {
                        // Get item
                        WorkItem item = AsyncWorkQueue.this.workItems.poll();
                        // Releases the reservation made in checkWork now that an item has been
                        // taken.
                        pendingPolls--;
                        // Polls the head when this step runs, so it takes whatever has the highest
                        // priority then, not necessarily the item that triggered the call. The queue
                        // is empty here only after finish or abort cleared it.
                        return factory.resolved(item == null ? null : item.item);
                    }
                })
                .then(new ThenPipe<T, Void, E, PFP>() {
                    @NonNull
                    @Override
                    public Promise<Void, E, PFP> then(T item, PromiseFactory<Void, E, PFP> factory) {
                        // Process Work; after finish or abort nothing more starts, and the slot
                        // is given back below.
                        if (finished) return factory.resolved(null);
                        // The returned promise decides when the slot frees; its rejection or
                        // exception aborts the queue.
                        return AsyncWorkQueue.this.workFunction(item, AsyncWorkQueue.this, factory);
                    }
                })
                .then(new ThenCallback<Void>() {
                    @Override
                    public void then(Void value) {
                        // Work done
                        concurrency++;

                        // With 2 slots, finish while both run leaves concurrency at 0; the first
                        // completion brings it to 1 and calls checkWork, which finds the cleared
                        // queue and does nothing, and the second brings it to 2 and resolves with
                        // the stored result.
                        if (finished && concurrency == concurrencyInitial) {
                            // finishDeferred is false after abort, so an aborted queue is not
                            // resolved here.
                            if (finishDeferred)  {
                                finishDeferred = false;
                                deferred.resolve(finishDeferredResult);
                            }
                        } else {
                            checkWork();
                        }
                    }
                }, new CatchCallback<E>() {
                    @Override
                    public void capture(E reason) {
                        abort(reason);
                    }

                    @Override
                    public E exception(RuntimeException e) {
                        // Rethrown so the chain stays failed after aborting.
                        abort(e);
                        throw e;
                    }
                });
        } else if (concurrency == concurrencyInitial && this.workItems.isEmpty()) {
            // Idle: no run is in progress and nothing is waiting.
            queueEmptyHook(this, this.itemFactory);
        }
    }

    /**
     * Called from the start callback after deferred is set, so it may queue work, finish or abort.
     */
    protected abstract void         startFunction(AsyncWorkQueue<P, T, R, E, PFP> workQueue, PromiseFactory<Void, E, PFP> factory);
    /**
     * Runs one item; the returned promise marks when its slot is free, and a failure aborts the
     * whole queue.
     */
    protected abstract Promise<Void, E, PFP> workFunction(T item, AsyncWorkQueue<P, T, R, E, PFP> workQueue, PromiseFactory<Void, E, PFP> factory);
}
