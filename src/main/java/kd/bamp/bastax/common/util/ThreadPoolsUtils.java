/*
 * Runs background tasks on two shared daemon threads, first setting on the pool thread the request
 * context the caller passed in.
 */
package kd.bamp.bastax.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;

/**
 * 后台线程池：任务在池线程上以提交时的请求上下文运行。
 */
public final class ThreadPoolsUtils {

    private static final ExecutorService POOL = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "bastax-pool");
        // Daemon threads do not keep the JVM running at exit.
        thread.setDaemon(true);
        return thread;
    });

    private ThreadPoolsUtils() {
    }

    public static void execute(RequestContext context, Runnable task) {
        POOL.execute(() -> {
            RequestContext.set(context);
            task.run();
        });
    }
}
