/*
 * Stops the application's background executors and waits for them under one time limit.
 * shutdownExecutors interrupts the first five and lets the other six finish work already queued.
 * awaitAllTermination then waits on any executors passed to it in order, sharing a single
 * deadline.
 */
package si.bridaren.ui;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

final class ExecutorShutdown {
    private ExecutorShutdown() {
    }

    static void shutdownExecutors(
            ExecutorService backgroundExecutor,
            ExecutorService syncNowExecutor,
            ExecutorService accountExecutor,
            ExecutorService folderRefreshExecutor,
            ExecutorService mutationExecutor,
            ExecutorService localMailboxHydrationExecutor,
            ExecutorService remoteMessageSearchExecutor,
            ExecutorService mailboxSearchExecutor,
            ExecutorService globalSearchExecutor,
            ExecutorService mailboxCacheExecutor,
            ExecutorService maintenanceExecutor) {
        // shutdownNow interrupts running tasks and discards queued ones.
        backgroundExecutor.shutdownNow();
        syncNowExecutor.shutdownNow();
        accountExecutor.shutdownNow();
        folderRefreshExecutor.shutdownNow();
        mutationExecutor.shutdownNow();
        // From here on, shutdown accepts no new tasks but lets submitted ones finish.
        localMailboxHydrationExecutor.shutdown();
        remoteMessageSearchExecutor.shutdown();
        mailboxSearchExecutor.shutdown();
        globalSearchExecutor.shutdown();
        mailboxCacheExecutor.shutdown();
        maintenanceExecutor.shutdown();
    }

    static boolean awaitAllTermination(
            long timeout,
            TimeUnit unit,
            ExecutorService... executors) throws InterruptedException {
        // All executors share one overall deadline.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        boolean terminated = true;
        for (ExecutorService executor : executors) {
            // For example, with a 5 s timeout and a first executor that takes 3 s, the second gets
            // about 2 s. Comparing differences keeps this correct across System.nanoTime overflow.
            long remaining = deadline - System.nanoTime();
            // Executors left when the deadline has passed are not awaited at all, and the result
            // is false.
            if (remaining <= 0) {
                terminated = false;
                break;
            }
            // A false result from one executor is kept, but the loop still waits on the rest while
            // time remains.
            terminated &= executor.awaitTermination(remaining, TimeUnit.NANOSECONDS);
        }
        return terminated;
    }
}
