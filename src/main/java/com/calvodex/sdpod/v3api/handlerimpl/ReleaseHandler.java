/* The release handler of the v3 API: who may run release operations. On a release, the user's stage permissions (ReleaseAuthUtil) decide (GET: view, else edit); without one, the system user or a user with SDAdmin or ModifyReleases may run any operation, another technician may read. */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;

import java.util.Map;

public class ReleaseHandler extends EntityHandler {

    @Override
    public boolean isAuthorized(AuthInfo authInfo, Map<String, Object> fieldDiff, EntityBeanObject bean, APIRequest request) throws Exception {
        // Falls back to the thread's user when the request carries none.
        Long userId = request.userId != null ? request.userId : MDHThreadLocal.getUserId();
        if (bean != null && bean.getEntityOrRelationName().equals("release")) {
            // The stage id comes from the bean's stage object when present, else null. The
            // permissions map's MAIN entry is then read with view for GET and edit for every other
            // operation.
            Long stageId = bean.optJSONObject("stage") == null ? null : bean.getJSONObject("stage").getLong("id");
            return ReleaseAuthUtil.getInstance().getPermissionsForRelease(bean, userId, stageId).get("MAIN").get(authInfo.operation == EntityOperation.GET ? "view" : "edit");
        }
        // Applies when there is no bean or the bean is another entity. The system user and holders
        // of SDAdmin or ModifyReleases may do anything, and a technician may only GET. A null user
        // fails the first test and goes on to the role checks.
        ServiceDeskUtil util = ServiceDeskUtil.getInstance();
        return userId != null && userId.equals(util.getSystemUser()) || util.isUserContainsRole("SDAdmin", userId) || util.isUserContainsRole("ModifyReleases", userId)
                || (authInfo.operation == EntityOperation.GET && util.isTechnicianCheck(userId));
    }
}
