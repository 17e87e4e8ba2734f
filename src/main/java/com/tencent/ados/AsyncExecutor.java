package com.tencent.ados;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AsyncExecutor {

    /**
     * Daemon threads, so pooled work never keeps the process alive.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ados-async");
        thread.setDaemon(true);
        return thread;
    });

    public interface Ticker {
        /**
         * @param timeout true on the last call, once the total time has passed
         * @param cancel  stops the ticks after this call
         */
        void on(boolean timeout, Callbacks.Action cancel) throws Throwable;
    }

    public static void execute(Runnable runnable) {
        pool.execute(runnable);
    }

    /**
     * Runs the runnable over and over on a thread of its own.
     */
    public static void schedule(Runnable runnable) {
        // A throw is printed and the runnable runs again at once; nothing ends the loop.
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    runnable.run();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }, "ados-schedule");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Calls the ticker every period on the calling thread until total has passed or it cancels.
     */
    public static void tick(long total, TimeUnit totalUnit, long period, TimeUnit periodUnit, Ticker ticker) {
        long deadline = System.currentTimeMillis() + totalUnit.toMillis(total);
        // An array because the cancel lambda can't assign a local.
        boolean[] cancelled = {false};
        while (!cancelled[0]) {
            // Checked before the call, so only the last call sees true. Total 10 s, period 3 s:
            // calls near 0, 3, 6, 9 and 12 s.
            boolean timeout = System.currentTimeMillis() >= deadline;
            try {
                ticker.on(timeout, () -> cancelled[0] = true);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (timeout) {
                return;
            }
            try {
                // A cancel ends the loop only after this sleep; an interrupt returns with no
                // timeout call.
                Thread.sleep(periodUnit.toMillis(period));
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
