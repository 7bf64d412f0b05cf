// Stand-in for the device-link library (written from its callers in this project, not the real one).
package com.amazon.whisperlink.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Worker threads that never keep the process alive. */
public final class ThreadUtils {
    public static final ThreadFactory DAEMONS = runnable -> {
        Thread thread = new Thread(runnable, "whisperlink-worker");
        thread.setDaemon(true);
        return thread;
    };

    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(DAEMONS);

    private ThreadUtils() {
    }

    public static void runInWorker(Runnable task) {
        WORKERS.execute(task);
    }
}
