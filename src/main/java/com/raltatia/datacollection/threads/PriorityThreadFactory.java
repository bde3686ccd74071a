/*
 * Builds named measurement threads that set their own scheduling priority once they start, before
 * running the submitted task. A requested value outside 1 to 10 is replaced with
 * Process.THREAD_PRIORITY_BACKGROUND. A failure to apply the priority is logged, and the task
 * still runs.
 */
package com.raltatia.datacollection.threads;

import android.os.Process;

import com.raltatia.datacollection.util.Logger;

import java.util.concurrent.ThreadFactory;

class PriorityThreadFactory implements ThreadFactory {
    private final int priority;

    PriorityThreadFactory(int priority) {
        if (priority < 1) {
            Logger.logInfo("PriorityThreadFactory", "Thread priority too low. Using " +
                    "Process.THREAD_PRIORITY_BACKGROUND;");
            this.priority = Process.THREAD_PRIORITY_BACKGROUND;
        } else if (priority > 10) {
            Logger.logInfo("PriorityThreadFactory", "Thread priority too high. Using " +
                    "Process.THREAD_PRIORITY_BACKGROUND;");
            this.priority = Process.THREAD_PRIORITY_BACKGROUND;
        } else {
            this.priority = priority;
        }
    }

    @Override
    public Thread newThread(final Runnable r) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // setThreadPriority changes the calling thread, so it must run here inside the
                    // new thread. newThread itself runs on the caller's thread.
                    Process.setThreadPriority(priority);
                } catch (Throwable t) {
                    Logger.logError("PriorityThreadFactory", t);
                }

                r.run();
            }
        };

        Thread thread = new Thread(runnable);
        thread.setName("MEASUREMENT_THREAD");

        return thread;
    }
}
