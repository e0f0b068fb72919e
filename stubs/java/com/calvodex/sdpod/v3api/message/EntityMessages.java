/* Stand-in for the v3 API framework: the messages of an API response; a failure makes the response fail. */
package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.SDPAPIException;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityMessages {

    private final JSONArray messages = new JSONArray();
    private boolean failed;

    public void addFailure(Exception e) {
        failed = true;
        messages.put(new JSONObject().put("type", "failed").put("message", String.valueOf(e.getMessage()))
                .put("status_code", e instanceof SDPAPIException ? ((SDPAPIException) e).getCode() : 4000));
    }

    public boolean isFailed() {
        return failed;
    }

    public JSONArray getMessages() {
        return messages;
    }
}
