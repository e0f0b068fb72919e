/* Stand-in for the v3 API framework: what an authorization check is asked about (entity, operation, convenience operation name). */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;

public class AuthInfo {

    public final Entity entity;
    public final EntityOperation operation;
    public String operationName;

    public AuthInfo(Entity entity, EntityOperation operation, boolean bulk) {
        this.entity = entity;
        this.operation = operation;
    }
}
