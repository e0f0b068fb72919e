/* Stand-in for the v3 API framework: the input of an API request (the JSON sent, the entity and the record id it names). */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

public class InputData {

    private final JSONObject inputJSON;
    private final Entity entity;
    private final Long entityId;

    public InputData(JSONObject inputJSON, Entity entity, Long entityId) {
        this.inputJSON = inputJSON;
        this.entity = entity;
        this.entityId = entityId;
    }

    /** The record's fields wrapped under the entity's name, as a client sends them. */
    public static InputData getInputDataForCustomOperation(JSONObject data, Entity entity, Long entityId) {
        return new InputData(new JSONObject().put(entity.getKey(), data), entity, entityId);
    }

    public JSONObject getInputJSON() {
        return inputJSON;
    }

    public Entity getEntity() {
        return entity;
    }

    public Long getEntityId() {
        return entityId;
    }

    /** The context the fields are asked for in (input key "context"). */
    public String getContextParam() {
        return inputJSON == null ? null : inputJSON.optString("context", null);
    }

    /** The record's fields: the object under the entity's name, or the input itself. */
    public JSONObject getEntityJSON() {
        JSONObject data = inputJSON == null || entity == null ? null : inputJSON.optJSONObject(entity.getKey());
        return data != null ? data : inputJSON == null ? new JSONObject() : inputJSON;
    }
}
