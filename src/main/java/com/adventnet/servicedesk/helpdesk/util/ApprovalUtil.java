/*
 * Acts on request approvals through the API, but only after checking the approval rows directly.
 * requestApprovalAction first asks isPendingApprovalOf whether the approval belongs to that level,
 * the level to that request, and the approval to that approver, and whether the approval is still
 * undecided. Only then does it post the approve or reject operation as the approver.
 * isPendingApprovalOf takes its tables and columns from the entities passed in, so other approval
 * kinds can reuse the check.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Objects;

import org.json.JSONObject;

/** Request approvals: the request's approval levels (RequestApprovalLevel) and their approvals (RequestApproval); and the rule of who may decide an approval. */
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
        // A failed check throws before any API call, so nothing changes; e.g. approval 9 on level
        // 4 is refused for request 12 when level 4's link column holds 13.
        if (!isPendingApprovalOf(Entity.getByName("request_approval"), approvalId, Entity.getByName("request_approval_level"), levelId, requestId, approverId)) {
            throw new ServiceDeskException("No pending approval " + approvalId + " of user " + approverId + " on request " + requestId);
        }
        // E.g. action true, request 12 and level 4 give
        // /requests/12/approval_levels/4/approvals/approve.
        String url = "/requests/" + requestId + "/approval_levels/" + levelId + "/approvals/" + (action ? "approve" : "reject");
        JSONObject input = new JSONObject().put("approval", new JSONObject().put("comments", comment));
        return SDPAPIUtil.invokeConvenienceOperation("request_approval", approvalId, url, EntityOperation.UPDATE, input, approverId, String.valueOf(action),
                null, false, false, false, false, null, true).er.getResultJSON(EntityOperation.UPDATE);
    }

    /**
     * Whether the approval waits for its approver's decision on that level of that record (a request's, a change's or a
     * release's), reading the tables and columns that the approval and level entities map.
     */
    public boolean isPendingApprovalOf(Entity approvalEntity, Long approvalId, Entity levelEntity, Long levelId, Long recordId, Long approverId) throws Exception {
        Row approval = DataAccessUtil.getInstance().getRow(approvalEntity.getTable(), approvalEntity.getIdColumn(), approvalId);
        Row level = DataAccessUtil.getInstance().getRow(levelEntity.getTable(), levelEntity.getIdColumn(), levelId);
        // Any missing row yields false. The link columns come from the entities, while APPROVERID
        // and STATUS are read by fixed name, so any status other than Approved or Rejected counts
        // as pending, null included.
        return approval != null && level != null && Objects.equals(approval.getLong(approvalEntity.getLinkColumn()), levelId)
                && Objects.equals(level.getLong(levelEntity.getLinkColumn()), recordId) && Objects.equals(approval.getLong("APPROVERID"), approverId)
                && !"Approved".equals(approval.get("STATUS")) && !"Rejected".equals(approval.get("STATUS"));
    }
}
