package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Objects;

import org.json.JSONObject;

/** Request approvals: the request's approval levels (RequestApprovalLevel) and their approvals (RequestApproval). */
public class ApprovalUtil {

    private static final ApprovalUtil INSTANCE = new ApprovalUtil();

    public static ApprovalUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Approves (action true) or rejects the approval with the comment, through the request approval API;
     * only the approval's approver may, while it waits, on that level of that request. Returns the API's answer.
     */
    public JSONObject requestApprovalAction(boolean action, String comment, Long requestId, Long levelId, Long approvalId, Long approverId) throws Exception {
        Row approval = DataAccessUtil.getInstance().getRow("RequestApproval", "APPROVALID", approvalId);
        Row level = DataAccessUtil.getInstance().getRow("RequestApprovalLevel", "ID", levelId);
        if (approval == null || level == null || !Objects.equals(approval.getLong("LEVELID"), levelId) || !Objects.equals(level.getLong("WORKORDERID"), requestId)
                || !Objects.equals(approval.getLong("APPROVERID"), approverId) || "Approved".equals(approval.get("STATUS")) || "Rejected".equals(approval.get("STATUS"))) {
            throw new ServiceDeskException("No pending approval " + approvalId + " of user " + approverId + " on request " + requestId);
        }
        String url = "/requests/" + requestId + "/approval_levels/" + levelId + "/approvals/" + (action ? "approve" : "reject");
        JSONObject input = new JSONObject().put("approval", new JSONObject().put("comments", comment));
        return SDPAPIUtil.invokeConvenienceOperation("request_approval", approvalId, url, EntityOperation.UPDATE, input, approverId, String.valueOf(action),
                null, false, false, false, false, null, true).er.getResultJSON(EntityOperation.UPDATE);
    }
}
