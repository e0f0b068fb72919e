/* Stand-in for the workflow engine: the workflow rules of a module; a rule (a WorkflowDefinition row of the module with TYPE, INVOCATION, OPERATION and an optional FIELD) runs its statements on the record it matches. */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataStore;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.workflow.builder.WorkflowProcessor;

import java.util.Iterator;
import java.util.Optional;

import org.json.JSONArray;

public class WorkFlowRuleUtil {

    private final String module;

    private WorkFlowRuleUtil(String module) {
        this.module = module;
    }

    /** The rules of the module (change, release); empty for none. */
    public static Optional<WorkFlowRuleUtil> getInstance(String module) {
        return Optional.ofNullable(module).map(WorkFlowRuleUtil::new);
    }

    /** Runs on the new bean each rule of the type, moment and operation whose FIELD is unset or differs between the old and new bean. */
    public void invokeWorkFlow(WorkFlowConfig.WorkFlowType type, WorkFlowConfig.WorkFlowInvocationType invocation, EntityBeanObject newBean,
            EntityBeanObject oldBean, EntityOperation operation, Object context) throws Exception {
        Criteria criteria = equal("MODULE", module).and(equal("TYPE", type.name())).and(equal("INVOCATION", invocation.name()))
                .and(equal("OPERATION", operation.name()));
        Iterator<Row> rules = DataStore.get("WorkflowDefinition", criteria).getRows("WorkflowDefinition");
        while (rules.hasNext()) {
            Row rule = rules.next();
            String field = rule.getString("FIELD");
            if (field == null || oldBean == null || !new JSONArray().put(newBean.opt(field)).similar(new JSONArray().put(oldBean.opt(field)))) {
                WorkflowProcessor.getInstance().execute(newBean, new JSONArray(rule.getString("STATEMENTS")), false);
            }
        }
    }

    private static Criteria equal(String column, Object value) {
        return new Criteria(Column.getColumn("WorkflowDefinition", column), value, QueryConstants.EQUAL);
    }
}
