/*
 * Builds promises whose callbacks are dispatched through Android Handlers. Every instance shares
 * one PromiseManager, and that manager takes its local executor from a per-thread ThreadLocal, so
 * each calling thread gets its own Handler-backed OrderedExecutor. Static factories create
 * promises that are already settled, and the public constructor starts a pending one from a
 * StartCallback.
 */
package ch.zalvorio.android.promise;

import android.os.Handler;
import android.support.annotation.NonNull;

import ch.zalvorio.promise.BaseDeferred;
import ch.zalvorio.promise.Promise;
import ch.zalvorio.promise.PromiseManager;
import ch.zalvorio.promise.StartCallback;
import ch.zalvorio.util.OrderedExecutor;

import java.util.concurrent.Executor;

public class AndroidPromise<T,C,P> extends BaseDeferred<T,C,P>
{
    /**
     * Created lazily, once per thread, on the first get(). new Handler() binds to the calling
     * thread's Looper, so posted runnables run back on that same thread. On a thread without a
     * Looper this fails instead of returning an executor.
     */
    private static ThreadLocal<Executor> localExecutor = new ThreadLocal<Executor>()
    {
        @Override
        protected Executor initialValue() {
            final Handler handler = new Handler();
            return new OrderedExecutor(new Executor() {
                @Override
                public void execute(@NonNull Runnable r) {        
                    handler.post(r);
                }
            });
        }
    };


    /**
     * One manager is shared by all instances. It looks up the ThreadLocal each time it is asked,
     * so the executor returned depends on the thread that calls getLocalExecutor.
     */
    private static PromiseManager promiseManagerInstance = new PromiseManager()
    {
        @Override
        public Executor getLocalExecutor() {
            return localExecutor.get();
        }
    };


    //
    //   Constructors for resolved and rejected promises
    //

    public static <T,C,P> Promise<T,C,P> resolved(T value)
    {
        return new AndroidPromise<>(null, value);
    }


    public static <T,C,P> Promise<T,C,P> rejected(C reason)
    {
        return new AndroidPromise<>(null, reason, null);
    }


    public static <T,C,P> Promise<T,C,P> excepted(RuntimeException reason)
    {
        return new AndroidPromise<>(null, null, reason);
    }


    /**
     * The Void parameter only tells these overloads apart from the others; the factories always
     * pass null.
     */
    protected AndroidPromise(Void Null, T value)
    {
        super(promiseManagerInstance, Null, value);
    }

    protected AndroidPromise(Void Null, C reason, RuntimeException exc_reason)
    {
        super(promiseManagerInstance, Null, reason, exc_reason);
    }


    //
    //   Constructor
    //


    public AndroidPromise(StartCallback<T,C,P> start)
    {
        super(promiseManagerInstance, null, start);
    }


}
