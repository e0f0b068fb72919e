/*
 * Turns task engine input into the same group notification the job scheduler sends, with no
 * updated request properties.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.taskengine.Task;

import java.util.Map;

/** The task engine's way to mail a request's group notification, when the job scheduler is not running. */
public class RequestNotificationTemplate implements Task {

    @Override
    public void executeTask(Map<?, ?> taskInput) throws Exception {
        // String.valueOf makes a missing NOTIFY-FROM the text null, which does not match, so
        // nothing is sent.
        if ("queueutil".equalsIgnoreCase(String.valueOf(taskInput.get("NOTIFY-FROM")))) {
            MailNotificationJob.notifyGroup((Long) taskInput.get("WOIDFINAL"), (String) taskInput.get("NOTIFYFINAL"), (String) taskInput.get("OPERATIONDETAILFINAL"), null);
        }
    }
}
