/* Stand-in for the v3 API framework's entry points (invoke calls on the entities of v3-entities.json). */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each invoke call builds an APIRequest (entity, id or ids, operation, input, parent navigation from
 * the given NavigationInfo or path, user, transient values) and runs it through the entity's
 * handler. The framework's other flags (flagA...) are taken and not used by this stand-in.
 */
public final class SDPAPIUtil {

    private SDPAPIUtil() {
    }

    private static APIRequest call(String entityName, Long id, Long[] ids, EntityOperation operation, JSONObject input, NavigationInfo navigation,
            String path, String firstTokenInPath, Long userId, Boolean skipAuthorization, Map<String, ?> transients, String param, boolean convenience) {
        Entity entity = Entity.getByName(entityName);
        if (entity == null) {
            throw new IllegalArgumentException("No v3 API entity " + entityName);
        }
        URIParseResult parsed = EntityLocator.getURIParseResult(path == null ? "" : path);
        APIRequest request = APIRequest.getInstance(new InputData(input, entity, id), navigation != null ? navigation : parsed.navigationInfo, false,
                operation, skipAuthorization, userId != null ? userId : APIContext.getLoggedInUserId());
        request.entityIds = ids;
        request.reqPath = path;
        request.firstTokenInPath = firstTokenInPath != null ? firstTokenInPath : parsed.firstTokenInPath;
        request.convenienceOperation = convenience ? parsed.operation : null;
        request.convenienceOperationParam = param;
        if (transients != null) {
            transients.forEach(request::setTransientValue);
        }
        entity.getHandlerInstance().handleAPICall(request);
        return request;
    }

    /** The response's data; a failed call throws with its response status. */
    private static Object data(APIRequest request) throws SDPAPIException {
        if (request.er.getFinalStatus() != MessageType.SUCCESS) {
            throw new SDPAPIException(4000, request.er.getResultJSON(request.operation).get("response_status").toString());
        }
        return request.er.getData();
    }

    public static APIRequest invokeAPICall(String entity, Long id, EntityOperation operation, JSONObject input, NavigationInfo navigation,
            Boolean skipAuthorization, Long userId) {
        return call(entity, id, null, operation, input, navigation, null, null, userId, skipAuthorization, null, null, false);
    }

    public static APIRequest invokeAPICall(String entity, Long id, EntityOperation operation, JSONObject input, NavigationInfo navigation,
            String path, Boolean skipAuthorization, Long userId, boolean flagA, Map<String, ?> transients) {
        return call(entity, id, null, operation, input, navigation, path, null, userId, skipAuthorization, transients, null, false);
    }

    public static APIRequest invokeAPICall(String entity, Long id, EntityOperation operation, JSONObject input, NavigationInfo navigation,
            String path, String firstTokenInPath, Boolean skipAuthorization, Boolean flagA, Boolean flagB, Long userId, Boolean flagC,
            Map<String, ?> transients, Boolean flagD) {
        return call(entity, id, null, operation, input, navigation, path, firstTokenInPath, userId, skipAuthorization, transients, null, false);
    }

    public static APIRequest invokeListAPICall(String entity, JSONObject listInfo, String path, Long userId, boolean skipAuthorization, boolean flagA) {
        return call(entity, null, null, EntityOperation.GET, listInfo, null, path, null, userId, skipAuthorization, null, null, false);
    }

    public static APIRequest invokeListAPICall(String entity, JSONObject input, NavigationInfo navigation, String path, String firstTokenInPath,
            Long userId, Boolean skipAuthorization, Boolean flagA, Object flagB, Object flagC, Map<String, ?> transients, Boolean flagD) {
        return call(entity, null, null, EntityOperation.GET, input, navigation, path, firstTokenInPath, userId, skipAuthorization, transients, null, false);
    }

    public static APIRequest invokeGetAPI(String entity, Long id, String path, Long userId, Boolean skipAuthorization, Boolean flagA, Boolean flagB,
            Map<String, ?> transients) {
        return call(entity, id, null, EntityOperation.GET, null, null, path, null, userId, skipAuthorization, transients, null, false);
    }

    public static APIRequest invokeAddAPI(String entity, String path, JSONObject input, Long userId, boolean skipAuthorization, boolean flagA,
            boolean flagB, boolean flagC, Map<String, ?> transients, boolean flagD, boolean flagE) {
        return call(entity, null, null, EntityOperation.ADD, input, null, path, null, userId, skipAuthorization, transients, null, false);
    }

    public static APIRequest invokeDeleteAPI(String entity, Long id, String path, Long userId, boolean skipAuthorization, boolean flagA, boolean flagB,
            Map<String, ?> transients) {
        return call(entity, id, null, EntityOperation.DELETE, null, null, path, null, userId, skipAuthorization, transients, null, false);
    }

    public static APIRequest invokeBulkDelete(String entity, Long[] ids, String path, Long userId, Boolean skipAuthorization, Boolean flagA,
            Boolean flagB, Map<String, ?> transients, Boolean flagC) {
        return call(entity, null, ids, EntityOperation.DELETE, null, null, path, null, userId, skipAuthorization, transients, null, false);
    }

    /** Runs the operation that the path ends with (as in /changes/5/approval_levels/7/approvals/approve) on the record. */
    public static APIRequest invokeConvenienceOperation(String entity, Long id, String path, EntityOperation operation, JSONObject input, Long userId,
            String param, NavigationInfo navigation, Boolean skipAuthorization, Boolean flagA, Boolean flagB, Boolean flagC, Map<String, ?> transients,
            Boolean flagD) {
        return call(entity, id, null, operation, input, navigation, path, null, userId, skipAuthorization, transients, param, true);
    }

    public static JSONObject getJSONObjectForEntity(String entity, Long id, EntityOperation operation, JSONObject input, NavigationInfo navigation,
            Boolean skipAuthorization, Long userId) throws SDPAPIException {
        return (JSONObject) data(invokeAPICall(entity, id, operation, input, navigation, skipAuthorization, userId));
    }

    public static JSONArray getJSONArrayForEntity(String entity, JSONObject listInfo, String path, boolean skipAuthorization, boolean flagA)
            throws SDPAPIException {
        return (JSONArray) data(invokeListAPICall(entity, listInfo, path, null, skipAuthorization, flagA));
    }

    public static NavigationInfo getNavigationInfo(String path) {
        return EntityLocator.getURIParseResult(path).navigationInfo;
    }

    /** The text of a key in ApplicationResources.properties; the key itself when it has none. */
    public static String getI18NString(String key) {
        return new SDResourceBundle(Locale.getDefault()).getString(key);
    }
}
