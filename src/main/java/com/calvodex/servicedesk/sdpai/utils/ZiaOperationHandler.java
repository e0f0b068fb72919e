/*
 * Routes AI predictions and training through ZiaPlatform. The model name comes from the action
 * name through AIUtil. queryData trains a missing model before it predicts, so the first query of
 * an action can take a full training run. trainData trains on request, schedules the daily update
 * and records the result in a ZIA_TrainingJob row through saveJob. The class is a stateless
 * singleton shared through getInstance.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.zia.ZiaPlatform;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/** Hands the AI platform the data set a prediction learns from, and the texts to predict. */
public class ZiaOperationHandler {

    private static final Logger LOGGER = Logger.getLogger(ZiaOperationHandler.class.getName());
    private static final ZiaOperationHandler INSTANCE = new ZiaOperationHandler();

    public static ZiaOperationHandler getInstance() {
        return INSTANCE;
    }

    /** {prediction, confidence} of the action's model for the text; a model not yet trained first learns the action's data set. */
    public JSONObject queryData(QueryParameter params) throws Exception {
        String model = AIUtil.getModelName(params.getActionName());
        if (!ZiaPlatform.hasModel(model)) {
            // This lazy training passes false as getDataset's initial-training flag, while
            // trainData passes the flag from its parameter.
            ZiaPlatform.train(model, AIUtil.getDataset(params.getActionName(), false));
        }
        return ZiaPlatform.predict(model, params.getQueryString());
    }

    /**
     * Trains the module's model on its data set, and records it on the
     * training job (the given one, else the module's; "create" makes one when the module has none).
     */
    public void trainData(TrainingParameter params) throws Exception {
        AIModule module = params.getAimodule();
        // The job id comes from the parameter's job when one is set, else from the module's stored
        // job. Only the "create" operation may go on with no id, and then saveJob adds a new row.
        Long jobId = params.getJob() != null ? params.getJob().getId() : AIUtil.getTrainingJobID(module.getId());
        if (jobId == null && !"create".equals(params.getOperation())) {
            throw new IllegalStateException("No training job for the module " + module.getId());
        }
        List<String[]> rows = AIUtil.getDataset(module.getAction(), params.isInitialTraining());
        ZiaPlatform.train(AIUtil.getModelName(module.getAction()), rows);
        // Scheduling runs only after ZiaPlatform.train returns. If training throws, neither the
        // schedule nor the job row is written.
        TrainingScheduler.addAIDailyUpdateSchedule();
        saveJob(jobId, module.getId(), "completed", rows.size(), params.getUserID());
        LOGGER.log(Level.INFO, "Trained " + module.getAction() + " on " + rows.size() + " rows");
    }

    /** Adds (no id) or updates a ZIA_TrainingJob row of the module. */
    void saveJob(Long jobId, Long moduleId, String status, Integer rowCount, Long userId) throws Exception {
        // Reads the job by JOBID. When nothing matches, getFirstRow gives null and a new row goes
        // into the same DataObject, so the one update call either inserts or modifies.
        DataObject jobs = ResourcesUtil.getInstance().get("ZIA_TrainingJob", new Criteria(Column.getColumn("ZIA_TrainingJob", "JOBID"), jobId, QueryConstants.EQUAL));
        Row job = jobs.getFirstRow("ZIA_TrainingJob");
        if (job == null) {
            job = new Row("ZIA_TrainingJob");
            jobs.addRow(job);
        }
        job.set("MODULEID", moduleId);
        job.set("STATUS", status);
        job.set("ROWCOUNT", rowCount);
        job.set("TRAINEDBY", userId);
        // TRAINEDTIME is stamped only when a row count is given; a null count clears it.
        job.set("TRAINEDTIME", rowCount == null ? null : System.currentTimeMillis());
        ResourcesUtil.getInstance().update(jobs);
    }
}
