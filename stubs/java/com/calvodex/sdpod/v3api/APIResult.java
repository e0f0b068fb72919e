/* Stand-in for the v3 API framework: the result of an API call, holding its response. */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;

public class APIResult {

    public final EntityOrRelationshipResponse er;

    public APIResult(EntityOrRelationshipResponse er) {
        this.er = er;
    }

    public JSONObject getResultJSON(EntityOperation operation) {
        return er.getResultJSON(operation);
    }

    /** Drops from the record the fields v3-entities.json marks internal. */
    public void removeInternalFields(Entity entity) {
        if (er.getData() instanceof JSONObject) {
            for (Field field : entity.getFields()) {
                if (field.meta.optBoolean("internal")) {
                    ((JSONObject) er.getData()).remove(field.getName());
                }
            }
        }
    }
}
