/*
 * Lets v2 code call the v3 API inside the server. It builds a v3 resource path from the navigation
 * steps, resolves it with EntityLocator, invokes SDPAPIUtil and returns the result JSON for the
 * requested operation.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

/** The v2 API's helpers. */
public class SDPAPIV2Util {

    private static final SDPAPIV2Util INSTANCE = new SDPAPIV2Util();

    public static SDPAPIV2Util getInstance() {
        return INSTANCE;
    }

    /**
     * Runs a v3 API call inside the server: operation (add, update, delete, get) on the path the navigation names, a list of
     * {"entity", "id"} from the top record down (the first an entity name, the others path segments), as the input's fromID
     * user; the call's response JSON.
     */
    public JSONObject makeInternalAPIV3Call(String operation, LinkedList navInfo, JSONObject input) {
        // Example: the steps [{entity: requests, id: 5}, {entity: notes, id: null}] give the
        // requests entity's path plus "/5/notes". Only the first step's name goes through
        // Entity.getByName; later names are appended as they stand.
        StringBuilder path = new StringBuilder();
        for (Object item : navInfo) {
            Map step = (Map) item;
            path.append(path.length() == 0 ? Entity.getByName((String) step.get("entity")).getPath() : "/" + step.get("entity"));
            path.append(step.get("id") == null ? "" : "/" + step.get("id"));
        }
        URIParseResult parsed = EntityLocator.getURIParseResult(path.toString());
        // The operation is upper-cased before valueOf, so "get" and "GET" map alike. A name
        // outside the enum throws IllegalArgumentException.
        EntityOperation entityOperation = EntityOperation.valueOf(operation.toUpperCase());
        // A fromID in the input sets the acting user; without one the user argument is null. The
        // same path string is both parsed above and passed here.
        APIRequest request = SDPAPIUtil.invokeAPICall(parsed.entity.getName(), parsed.entityId, entityOperation, input, parsed.navigationInfo, path.toString(),
                null, true, false, false, input.has("fromID") ? input.getLong("fromID") : null, false, null, false);
        return request.er.getResultJSON(entityOperation);
    }
}
