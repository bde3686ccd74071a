/*
 * Runs each DataSourceConfig on its own thread through one shared executor, held by a lazily
 * created singleton. execute wraps the config in a RunMeasurementRunnable, which keeps its thread
 * busy in a Looper until the measurement finishes. The pool's maximum size therefore caps how many
 * measurements run at once. On API 19 the pool is bypassed and a plain thread is started per task.
 */
package com.raltatia.datacollection.threads;

import android.os.Build;
import android.os.Process;

import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.util.Logger;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RunMeasurementManager {

    private ThreadPoolExecutor executor;
    /**
     * Two threads per processor plus one, so with 4 processors at most 9 measurements run
     * concurrently.
     */
    private static final int MAX_POOL_SIZE = (Runtime.getRuntime().availableProcessors() * 2) + 1;
    private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;

    public static RunMeasurementManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Holder class: the instance is built on the first getInstance call, and class initialization
     * makes that creation happen once across threads.
     */
    private static final class SingletonHolder {
        private static final RunMeasurementManager instance = new RunMeasurementManager();
    }

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    private RunMeasurementManager() {
        // Core size 0 with a SynchronousQueue means nothing is queued. Each task gets a new thread,
        // up to MAX_POOL_SIZE. Idle threads end at once: a finished task has quit its thread's
        // Looper, so the thread could not run another.
        executor = new ThreadPoolExecutor(0,
                MAX_POOL_SIZE,
                0L,
                KEEP_ALIVE_UNIT,
                new SynchronousQueue<Runnable>(),
                new PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND));
    }

    public void execute(DataSourceConfig task) {
        RunMeasurementRunnable runnable = new RunMeasurementRunnable(task);

        // API 19 skips the pool entirely and starts a separate thread per task.
        if (Build.VERSION.SDK_INT == 19) {
            // These threads have no cap and do not get the priority that PriorityThreadFactory
            // sets.
            Thread thread = new Thread(runnable);
            thread.setName("MEAS_API19_THR");
            try {
                thread.start();
            } catch (IllegalThreadStateException e) {
                Logger.logError("RunMeasurementManager", e);
            }
        } else {
            ThreadPoolExecutor executor = RunMeasurementManager.getInstance().getExecutor();
            try {
                Logger.logInfo("RunMeasurementManager",
                        "[before] Pool size: " + executor.getPoolSize() +
                                " corePoolSize: " + executor.getCorePoolSize() +
                                " Active threads: " + executor.getActiveCount());
                // When all MAX_POOL_SIZE threads are busy, the SynchronousQueue cannot hold the
                // task, so execute throws RejectedExecutionException. The catch below logs it and
                // the task is dropped.
                executor.execute(runnable);
                Logger.logInfo("RunMeasurementManager",
                        "[after ] Pool size: " + executor.getPoolSize() +
                                " corePoolSize: " + executor.getCorePoolSize() +
                                " Active threads: " + executor.getActiveCount());
            } catch (RejectedExecutionException | NullPointerException e) {
                Logger.logError("RunMeasurementManager", e);
            }
        }
    }
}
