/*
 * Runs the first submitted task on its own daemon thread named "bridaren-imap-selector" and hands
 * every later task to the delegate executor. compareAndSet lets exactly one caller get the thread,
 * even when first calls race.
 */
package si.bridaren.mail;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

final class SelectorExecutor implements Executor {
    private final Executor delegate;
    private final AtomicBoolean started = new AtomicBoolean();

    SelectorExecutor(Executor delegate) {
        this.delegate = delegate;
    }

    @Override
    public void execute(Runnable command) {
        if (started.compareAndSet(false, true)) {
            var selector = new Thread(command, "bridaren-imap-selector");
            selector.setDaemon(true);
            selector.start();
            return;
        }
        delegate.execute(command);
    }
}
