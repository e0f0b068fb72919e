/* Stand-in for the task engine: runs a project task class (a Task) once, after a delay, on the in-process job scheduler's thread. */
package com.adventnet.taskengine;

import com.calvodex.jobscheduler.JobScheduler;

import java.util.Map;

public class Scheduler {

    private static final Scheduler INSTANCE = new Scheduler();

    public static Scheduler getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the task class with the input after delayMillis. The schedule, audit, priority and pool
     * arguments choose among the engine's schedules and thread pools; in this process there is one
     * queue, run in order, so they change nothing.
     */
    public void executeAsynchronously(String taskClassName, long delayMillis, Object schedule, Object audit, int priority, Map<?, ?> taskInput, String poolName) {
        JobScheduler.submit(taskClassName, () -> {
            ((Task) Class.forName(taskClassName).getDeclaredConstructor().newInstance()).executeTask(taskInput);
            return null;
        }, delayMillis);
    }
}
