/* Stand-in for the job scheduler service: what a project job class implements; the scheduler makes one with its no-argument constructor and calls execute. */
package com.calvodex.jobscheduler;

public interface JobExecutor {

    void execute(JobInput input, JobInputObjectStore objectStore) throws Exception;
}
