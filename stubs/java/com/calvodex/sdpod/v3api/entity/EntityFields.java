/* Stand-in for the v3 API framework: field lookup by entity and name. */
package com.calvodex.sdpod.v3api.entity;

public final class EntityFields {

    private EntityFields() {
    }

    public static Field getFieldByName(Entity entity, String fieldName) {
        return entity.getFieldByName(fieldName);
    }
}
