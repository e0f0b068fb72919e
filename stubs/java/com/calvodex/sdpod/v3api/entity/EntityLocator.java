/* Stand-in for the v3 API framework: reads an API path such as /changes/12/approval_levels/5/approvals/approve into entity, id, parent navigation and operation name. */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public final class EntityLocator {

    private EntityLocator() {
    }

    public static URIParseResult getURIParseResult(String path) {
        URIParseResult result = new URIParseResult();
        for (String token : path.split("/")) {
            if (token.isEmpty()) {
                continue;
            }
            if (result.firstTokenInPath == null) {
                result.firstTokenInPath = token;
            }
            if (token.matches("\\d+")) {
                result.entityId = Long.valueOf(token);
                continue;
            }
            Entity next = Entity.getBySegment(result.entity, token);
            if (next == null) {
                result.operation = token;
                break;
            }
            if (result.entity != null) {
                result.navigationInfo = new NavigationInfo(result.entity, result.entityId, result.entity.getFieldByName(token), result.navigationInfo);
            }
            result.entity = next;
            result.entityId = null;
        }
        return result;
    }
}
