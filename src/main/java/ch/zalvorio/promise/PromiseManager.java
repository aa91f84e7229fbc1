package ch.zalvorio.promise;

import java.util.concurrent.Executor;

public interface PromiseManager {
    /**
     * The executor that promises created on the calling thread run their callbacks on.
     */
    Executor getLocalExecutor();
}
