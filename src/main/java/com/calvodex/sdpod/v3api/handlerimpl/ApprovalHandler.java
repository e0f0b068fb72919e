/* The v3 API handler of change and release approvals: approve and reject (/changes/{id}/approval_levels/{level}/approvals/{approval}, and the same under /releases) act only on a pending approval of that level of that record, by its approver. */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class ApprovalHandler extends EntityHandler {

    @Override
    public APIResult handleconvenienceOperation(APIRequest request, String operation) throws Exception {
        NavigationInfo level = request.navigationInfo;
        // Runs before any convenience operation. The handler's entity, the approval id, the
        // navigation entry's entity and id, that entry's parent id and the calling user must match
        // a pending approval. Otherwise error 4002 is thrown and nothing is approved or rejected.
        if (!ApprovalUtil.getInstance().isPendingApprovalOf(entity, request.entityId, level.entity, level.id, level.parent.id, request.userId)) {
            throw new SDPAPIException(4002, "approval " + request.entityId);
        }
        // Reached only when the pending-approval check passes.
        return super.handleconvenienceOperation(request, operation);
    }
}
