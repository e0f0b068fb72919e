/*
 * After an update to a release or change descriptive field, reruns workflow processing on the
 * parent record. For a release, it loads the parent and builds an old version holding the
 * pre-update field, fires custom-trigger post-DB workflows with both versions, then executes
 * workflow statements. For a change, it refetches the parent change JSON and executes workflow
 * statements on it.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.workflow.builder.WorkflowProcessor;

import org.json.JSONObject;

public class DescriptiveFieldListener implements EntityListener {
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        EntityListener.super.afterDBEvent(event);
        APIRequest apiRequest = event.request;
        // The release branch tests the bean's entity or relation name, while the change branch
        // tests the request's entity name.
        if(apiRequest.operation == EntityOperation.UPDATE && event.new_beanobj.getEntityOrRelationName().equals("release_descriptive_field"))
        {
            EntityBeanObject newBean = ReleaseUtil.getInstance().getReleaseDetails(event.new_beanobj.optJSONObject("release").optLong("id"),false);
            // The old bean is the freshly loaded release with its field entry replaced by a
            // writable copy of the pre-update field. The workflow can then compare the before and
            // after values under the field's internal name.
            EntityBeanObject oldBean = newBean.clone();
            EntityBeanObject descFieldObj= event.old_ro_beanobj.clone();
            descFieldObj.markreadonly(false);
            oldBean.putOpt(event.old_ro_beanobj.optString("internal_name"),descFieldObj);

            WorkFlowRuleUtil.getInstance("release").get().invokeWorkFlow(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, WorkFlowConfig.WorkFlowInvocationType.POST_DB,newBean,oldBean, EntityOperation.UPDATE, null);
            WorkflowProcessor.getInstance().exectuteStatements(newBean,false,false,false);

        }
        else if(apiRequest.operation == EntityOperation.UPDATE && apiRequest.entity.getName().equals("change_descriptive_field"))
        {
            // Resets the request's stored parent change JSON before the parent is fetched.
            apiRequest.setTransientValue("PARENT_CHANGE_JSON", null);

            JSONObject parentJSON = ChangeODAPIUtil.getInstance().getParentChangeJSON(apiRequest, null, Boolean.TRUE);

            // The cast requires that the parent JSON returned is an EntityBeanObject.
            WorkflowProcessor.getInstance().exectuteStatements((EntityBeanObject) parentJSON,false,false,false);
        }
    }
}
