/* The v3 API handler of change and release approvals: approve and reject (/changes/{id}/approval_levels/{level}/approvals/{approval}, and the same under /releases) act only on a pending approval of that level of that record, by its approver. */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Objects;

public class ApprovalHandler extends EntityHandler {

    @Override
    public APIResult handleconvenienceOperation(APIRequest request, String operation) throws Exception {
        NavigationInfo level = request.navigationInfo;
        Row approval = DataAccessUtil.getInstance().getRow(entity.getTable(), entity.getIdColumn(), request.entityId);
        Row levelRow = DataAccessUtil.getInstance().getRow(level.entity.getTable(), level.entity.getIdColumn(), level.id);
        if (approval == null || levelRow == null || !Objects.equals(approval.getLong("LEVELID"), level.id) || !Objects.equals(levelRow.getLong(level.entity.getLinkColumn()), level.parent.id)
                || !Objects.equals(approval.getLong("APPROVERID"), request.userId) || "Approved".equals(approval.get("STATUS")) || "Rejected".equals(approval.get("STATUS"))) {
            throw new SDPAPIException(4002, "approval " + request.entityId);
        }
        return super.handleconvenienceOperation(request, operation);
    }
}
