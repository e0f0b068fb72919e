/* Stand-in for the job scheduler service's queue: a job handed over runs once, in turn, on the scheduler's thread. */
package com.calvodex.jobscheduler;

public final class JobQueue {

    private JobQueue() {
    }

    public static void addOneTimeJobToQueue(JobInput input, JobInputObjectStore objectStore, JobExecutorEnum job) {
        JobScheduler.submit(job.name(), () -> {
            ((JobExecutor) Class.forName(job.getClassName()).getDeclaredConstructor().newInstance()).execute(input, objectStore);
            return null;
        }, 0);
    }
}
