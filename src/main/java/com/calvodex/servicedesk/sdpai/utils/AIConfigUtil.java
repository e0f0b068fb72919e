/*
 * Hands a job to TrainingScheduler with no delay; day 0 is ignored there, because a job's run
 * returns before it reads the day.
 */
package com.calvodex.servicedesk.sdpai.utils;

/** The training schedules of the AI predictions. */
public class AIConfigUtil {

    /** Trains the job's prediction on the task engine at once, under the schedule's name; its user is told when it is done. */
    public static void addTrainingSchedule(Long jobId, String scheduleName) {
        TrainingScheduler.schedule(0, scheduleName, jobId, 0);
    }
}
