/* Stand-in for the v3 API framework: the response of an API call: its data under the entity's (or plural) name, list_info, and response_status. */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityOrRelationshipResponse {

    private final String name;
    private Object data;
    private final List<EntityMessages> messages = new ArrayList<>();
    /** list_info of a list response. */
    public JSONObject listInfo;
    /** One status a record of a bulk operation, given as response_status. */
    public JSONArray recordStatuses;

    public EntityOrRelationshipResponse(String name) {
        this.name = name;
    }

    public void setData(Object data) {
        this.data = data instanceof Object[] ? new JSONArray(data) : data;
    }

    public Object getData() {
        return data;
    }

    public void addMessages(EntityMessages em) {
        messages.add(em);
    }

    public MessageType getFinalStatus() {
        boolean failed = messages.stream().anyMatch(EntityMessages::isFailed);
        for (int i = 0; recordStatuses != null && i < recordStatuses.length(); i++) {
            failed |= "failed".equals(recordStatuses.getJSONObject(i).optString("status"));
        }
        return failed ? MessageType.FAILED : MessageType.SUCCESS;
    }

    public JSONObject getResultJSON(EntityOperation operation) {
        JSONObject result = new JSONObject();
        if (data != null) {
            result.put(name, data);
        }
        result.putOpt("list_info", listInfo);
        if (recordStatuses != null) {
            return result.put("response_status", recordStatuses);
        }
        boolean failed = getFinalStatus() == MessageType.FAILED;
        JSONObject status = new JSONObject().put("status_code", failed ? 4000 : 2000).put("status", failed ? "failed" : "success");
        JSONArray list = new JSONArray();
        messages.forEach(em -> em.getMessages().forEach(list::put));
        if (!list.isEmpty()) {
            status.put("messages", list);
        }
        return result.put("response_status", status);
    }
}
