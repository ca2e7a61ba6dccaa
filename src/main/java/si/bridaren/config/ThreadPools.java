/*
 * Builds executors with a fixed thread count over an ArrayBlockingQueue. create, newExecutor and
 * boundedExecutor all return the pool built by newBoundedExecutor. newScheduledPool builds a
 * scheduled pool with the same AbortPolicy.
 */
package si.bridaren.config;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fixed pools over a bounded queue. A task past the queue is refused with
 * RejectedExecutionException, which the callers catch.
 */
public final class ThreadPools {
    private ThreadPools() {
    }

    public static ExecutorService newBoundedExecutor(int threads, int queueCapacity, ThreadFactory factory) {
        // Core and maximum sizes are equal, so the pool never grows past threads and the
        // keep-alive of 0 never applies. With 2 threads and capacity 64, a task submitted while 2
        // run and 64 wait is rejected. queueCapacity must be at least 1, since ArrayBlockingQueue
        // refuses 0.
        return new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(queueCapacity), factory, new ThreadPoolExecutor.AbortPolicy());
    }

    public static ExecutorService create(int threads, int queueCapacity, ThreadFactory factory) {
        return newBoundedExecutor(threads, queueCapacity, factory);
    }

    public static ExecutorService newExecutor(int threads, int queueCapacity, ThreadFactory factory) {
        return newBoundedExecutor(threads, queueCapacity, factory);
    }

    public static ExecutorService boundedExecutor(int threads, int queueCapacity, ThreadFactory factory) {
        return newBoundedExecutor(threads, queueCapacity, factory);
    }

    /** The scheduler's queue is unbounded by nature; queueCapacity only documents the expected load. */
    public static ScheduledExecutorService newScheduledPool(int threads, int queueCapacity, ThreadFactory factory) {
        return new ScheduledThreadPoolExecutor(threads, factory, new ThreadPoolExecutor.AbortPolicy());
    }
}
