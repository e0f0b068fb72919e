/*
 * Gathers what one training run needs into a single chained object, as in new
 * TrainingParameter().setAimodule(module).setOperation("update").setUserID(id). Each setter stores
 * its value and returns this. There are no defaults: initialTraining is false and every other
 * field is null until set. Only the module, operation, user, job and action name are kept; the
 * positive and negative rows passed in are dropped.
 */
package com.calvodex.servicedesk.sdpai.builder;

import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.TrainingJob;

import org.json.JSONObject;

/**
 * A training asked of the AI: the prediction (module), its job ("create" makes one when the module
 * has none, "update" trains the given or the module's job), whether it is the initial training (on
 * the default data set only) and the user.
 */
public class TrainingParameter {

    private String actionName;
    private boolean initialTraining;
    private AIModule aimodule;
    private String operation;
    private Long userID;
    private TrainingJob job;

    public TrainingParameter setActionName(String actionName) {
        this.actionName = actionName;
        return this;
    }

    /** Extra rows of the positive label (text to "1"): every caller gives none (null), so none are kept. */
    public TrainingParameter setPositiveJSON(JSONObject positiveJSON) {
        return this;
    }

    /** Extra rows of the negative label (text to "0"): every caller gives none (null), so none are kept. */
    public TrainingParameter setNegativeJSON(JSONObject negativeJSON) {
        return this;
    }

    public TrainingParameter setInitialTraining(boolean initialTraining) {
        this.initialTraining = initialTraining;
        return this;
    }

    public TrainingParameter setAimodule(AIModule aimodule) {
        this.aimodule = aimodule;
        return this;
    }

    public TrainingParameter setOperation(String operation) {
        // Stored as given; nothing here checks it against "create" or "update".
        this.operation = operation;
        return this;
    }

    public TrainingParameter setUserID(Long userID) {
        this.userID = userID;
        return this;
    }

    public TrainingParameter setJob(TrainingJob job) {
        this.job = job;
        return this;
    }

    /** The module's action, else the action name given. */
    public String getActionName() {
        // When a module is set, its action wins even over a name given through setActionName, so
        // setting both keeps only the module's action. With neither set the result is null.
        return aimodule != null ? aimodule.getAction() : actionName;
    }

    public boolean isInitialTraining() {
        return initialTraining;
    }

    public AIModule getAimodule() {
        return aimodule;
    }

    public String getOperation() {
        return operation;
    }

    public Long getUserID() {
        return userID;
    }

    public TrainingJob getJob() {
        return job;
    }
}
