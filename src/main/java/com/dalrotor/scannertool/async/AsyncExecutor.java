/*
 * Hands each job to one shared cached pool, which reuses idle threads and adds one when all are
 * busy, so jobs never queue.
 */
package com.dalrotor.scannertool.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs short jobs (such as building a notification) on a pool thread, apart from TaskScheduler's
 * worker, so they need not wait behind a long scan.
 */
public class AsyncExecutor {
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    public static void run(Runnable task) {
        pool.execute(task);
    }
}
