/* Stand-in for the job scheduler service: the kinds of job, each naming the project class (a JobExecutor) that runs it. */
package com.calvodex.jobscheduler;

public enum JobExecutorEnum {

    MAIL_NOTIFICATION_JOB("com.adventnet.servicedesk.tasks.MailNotificationJob");

    private final String className;

    JobExecutorEnum(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
