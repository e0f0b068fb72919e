/* Stand-in for the workflow engine: the kinds of workflow and the moments they are invoked at (the WorkflowDefinition columns TYPE and INVOCATION). */
package com.calvodex.sdpod.v3api.workflow.config;

public final class WorkFlowConfig {

    private WorkFlowConfig() {
    }

    public enum WorkFlowType {
        CUSTOM_TRIGGER
    }

    public enum WorkFlowInvocationType {
        POST_DB
    }
}
