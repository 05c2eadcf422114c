// Stand-in for the platform's thread pools: tasks run on pool threads with a copy of the caller's context.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {

    private static final Log LOGGER = LogFactory.getLog(ThreadPools.class);

    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "rim-pool");
        thread.setDaemon(true);
        return thread;
    });

    public static void executeOnceIncludeRequestContext(String taskName, Runnable task) {
        RequestContext rc = RequestContext.get();
        POOL.execute(() -> {
            RequestContext.copyAndSet(rc);
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error(taskName, e);
            }
        });
    }
}
