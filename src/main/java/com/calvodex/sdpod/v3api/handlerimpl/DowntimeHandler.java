/* The v3 API handler of a change's downtimes: a downtime added with a given stage (the request's transient value USER_GIVEN_STAGE, as a copied change's downtimes are) goes to that stage. */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.EntityHandler;

import org.json.JSONObject;

public class DowntimeHandler extends EntityHandler {

    @Override
    protected EntityBeanObject add(APIRequest request, JSONObject data) throws Exception {
        // A stage set on the request as a transient value takes precedence. JSONObject.put
        // overwrites any stage in the body and returns the same object, so data itself is changed.
        // Without a stage, the body goes through as sent.
        Object stage = request.getTransientValue("USER_GIVEN_STAGE");
        return super.add(request, stage == null ? data : data.put("stage", stage));
    }
}
