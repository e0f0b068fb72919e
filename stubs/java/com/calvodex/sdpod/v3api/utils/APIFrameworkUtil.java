/* Stand-in for the v3 API framework: the API path of an entity (or of one record), under its parent's path when it has one. */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public final class APIFrameworkUtil {

    private APIFrameworkUtil() {
    }

    public static String getPath(NavigationInfo parent, Entity entity, Long entityId, String firstTokenInPath) {
        String path = parent == null ? entity.getPath()
                : getPath(parent.parent, parent.entity, parent.id, firstTokenInPath) + entity.getPluralName();
        return path + "/" + (entityId == null ? "" : entityId + "/");
    }
}
