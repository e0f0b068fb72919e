/* The change handler of the v3 API: the copy operation (/changes/{id}/copy) runs CopyChangeUtil; an added change gets its UAT test plan attachment field. */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.changes.util.CopyChangeUtil;

import org.json.JSONObject;

public class ChangeHandler extends EntityHandler {

    @Override
    public APIResult handleconvenienceOperation(APIRequest request, String operation) throws Exception {
        // Copy is handled wholly by CopyChangeUtil with the raw request. Every other operation
        // name goes to the inherited handling unchanged.
        return "copy".equals(operation) ? CopyChangeUtil.getInstance().handleCopyChange(request) : super.handleconvenienceOperation(request, operation);
    }

    @Override
    protected EntityBeanObject add(APIRequest request, JSONObject data) throws Exception {
        // The change is added first because the attachment field row needs the new change's id.
        EntityBeanObject change = super.add(request, data);
        Row field = new Row("ChangeAttachmentField");
        field.set("CHANGEID", change.getId());
        // The field is tied to the stage id that ChangeAdminUtil reports for UAT and starts with
        // HAS_ATTACHMENTS false. It is written in its own DataObject as a separate add, after the
        // change already exists.
        field.set("STAGEID", ChangeAdminUtil.getInstance().getStageId("UAT"));
        field.set("NAME", "UAT Test Plan");
        field.set("INTERNAL_NAME", "uat_testplan");
        field.set("HAS_ATTACHMENTS", false);
        DataObject dataObject = new DataObject();
        dataObject.addRow(field);
        DataAccessUtil.getInstance().add(dataObject);
        return change;
    }
}
