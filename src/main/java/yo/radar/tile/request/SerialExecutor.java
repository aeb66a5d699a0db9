/*
 * Runs tasks one after another, in submission order, on a delegate executor. Each task is wrapped
 * so that its end, even by an exception, starts the next one; active is null only when nothing is
 * running, and only then does execute start the chain itself.
 */
package yo.radar.tile.request;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

class SerialExecutor implements Executor {
    final Queue<Runnable> tasks = new ArrayDeque<Runnable>(8000);
    final Executor delegate;
    Runnable active;

    SerialExecutor(Executor executor) {
        delegate = executor;
    }

    public synchronized void execute(final Runnable command) {
        tasks.add(new Runnable() {
            public void run() {
                try {
                    command.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        if (active == null) {
            scheduleNext();
        }
    }

    protected synchronized void scheduleNext() {
        if ((active = tasks.poll()) != null) {
            delegate.execute(active);
        }
    }
}
