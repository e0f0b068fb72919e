/*
 * Runs as a task-engine task that schedules its own next run. schedule packs jobId and day into
 * the task input. executeTask then either trains that one job, or, when there is no job, walks the
 * thread's helpdesk's enabled modules and queues the next run a day later. The day counter starts
 * at 1 and grows by one per run; with the interval setting it decides which runs also retrain the
 * file-learnt predictions. DAILY_UPDATE only stops this process from starting a second chain.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * The AI trainings run by the task engine: a job's training (input jobId), its user told when it is
 * done, or the daily update: each day, every enabled prediction of the requests learns once they are
 * enough, and every few days (the setting update_schedule_interval) the others learn their verifications.
 */
public class TrainingScheduler implements Task {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final AtomicBoolean DAILY_UPDATE = new AtomicBoolean();

    /** Starts the daily update, once in this process. */
    public static void addAIDailyUpdateSchedule() {
        // compareAndSet lets only one of several concurrent callers start the chain; its first run
        // comes a day later, as day 1.
        if (DAILY_UPDATE.compareAndSet(false, true)) {
            schedule(DAY, "AIDailyUpdateSchedule", null, 1);
        }
    }

    static void schedule(long delay, String scheduleName, Long jobId, int day) {
        Map<String, Object> input = new HashMap<>();
        input.put("jobId", jobId);
        input.put("day", day);
        ResourcesUtil.getInstance().getTaskEngine().executeAsynchronously(TrainingScheduler.class.getName(), delay, scheduleName, null, 0, input, null);
    }

    @Override
    public void executeTask(Map<?, ?> input) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Long jobId = (Long) input.get("jobId");
        if (jobId != null) {
            Row job = ResourcesUtil.getInstance().get("ZIA_TrainingJob", new Criteria(Column.getColumn("ZIA_TrainingJob", "JOBID"), jobId, QueryConstants.EQUAL))
                    .getFirstRow("ZIA_TrainingJob");
            AIModule module = AIModuleDAO.getInstance().getModule(job.getLong("MODULEID"));
            ZiaOperationHandler.getInstance().trainData(new TrainingParameter().setAimodule(module).setOperation("update").setUserID(userId));
            AIUtil.sendNotificationToLoggedInTech(new JSONObject().put("action", module.getAction()).put("jobid", jobId), "zia_training_completed");
            return;
        }
        int day = (Integer) input.get("day");
        // Example: with the interval at 3, days 3, 6 and 9 learn verifications, while days 1, 2
        // and 4 do not.
        boolean learnVerifications = day % Integer.parseInt(String.valueOf(AIUtil.getAIProperty("update_schedule_interval"))) == 0;
        Criteria enabled = AIModuleDAO.getInstance().getHelpdeskCriteria().and(new Criteria(Column.getColumn("AI_Module", "ACTION_ENABLED"), true, QueryConstants.EQUAL));
        for (Iterator<Row> it = ResourcesUtil.getInstance().get("AI_Module", enabled).getRows("AI_Module"); it.hasNext();) {
            TrainingParameter params = new TrainingParameter().setAimodule(new AIModule(it.next())).setOperation("create").setUserID(userId);
            // Predictions without file labels learn from the requests every day, but only once the
            // rows reach the minimum count; file-learnt ones retrain only on interval days.
            if (AIUtil.getLabels(params.getActionName()) == null) {
                AIUtil.getTrainingDataset(params, true);
            } else if (learnVerifications) {
                ZiaOperationHandler.getInstance().trainData(params);
            }
        }
        // The next run is queued only after every module is handled; if training throws, this line
        // is not reached and no next run is queued.
        schedule(DAY, "AIDailyUpdateSchedule", null, day + 1);
    }
}
