/* Stand-in for the job scheduler service: runs the work handed to its queues in this process, one piece after another on its own thread, in the helpdesk and for the user of the thread that handed it over. */
package com.calvodex.jobscheduler;

import com.calvodex.mdh.MDHThreadLocal;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class JobScheduler {

    private static final Logger LOGGER = Logger.getLogger(JobScheduler.class.getName());
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "sd-job-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    private JobScheduler() {
    }

    public static boolean isJobSchedulerRunning() {
        return !EXECUTOR.isShutdown();
    }

    /** Runs the work after the delay; a failure is logged. */
    public static void submit(String name, Callable<?> work, long delayMillis) {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        Long userId = MDHThreadLocal.getUserId();
        EXECUTOR.schedule(() -> {
            MDHThreadLocal.setHelpdeskId(helpdeskId);
            MDHThreadLocal.setUserId(userId);
            try {
                work.call();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Job " + name + " failed", e);
            } finally {
                MDHThreadLocal.clear();
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }
}
