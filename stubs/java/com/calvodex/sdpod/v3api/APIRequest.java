/* Stand-in for the v3 API framework: an API call on an entity: what it asks (operation, ids, input, parent navigation, user) and, once run, its response. */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class APIRequest {

    public static class RequestPolicy {
        public boolean skipAuthorization;
    }

    public Entity entity;
    public Long entityId;
    public Long[] entityIds;
    public EntityOperation operation;
    public InputData inputData;
    public NavigationInfo navigationInfo;
    public String reqPath;
    public String firstTokenInPath;
    public String convenienceOperation;
    public String convenienceOperationParam;
    public Long userId;
    public boolean beginNewTxn = true;
    public final RequestPolicy requestPolicy = new RequestPolicy();
    public EntityOrRelationshipResponse er;
    public APIResult result;
    public final List<APIRequest> subRequests = new ArrayList<>();
    private final boolean fromWebClient;
    private final Map<String, Object> transientValues = new HashMap<>();

    public APIRequest(Entity entity, EntityOperation operation, InputData inputData, boolean fromWebClient) {
        this.entity = entity;
        this.operation = operation;
        this.inputData = inputData;
        this.fromWebClient = fromWebClient;
    }

    public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean fromWebClient, EntityOperation operation, Boolean skipAuthorization, Long userId) {
        APIRequest request = new APIRequest(inputData.getEntity(), operation, inputData, fromWebClient);
        request.entityId = inputData.getEntityId();
        request.navigationInfo = navigationInfo;
        request.requestPolicy.skipAuthorization = Boolean.TRUE.equals(skipAuthorization);
        request.userId = userId;
        return request;
    }

    /** A request on the field's child entity that runs after this one adds its record, under that record. */
    public APIRequest addSubRequest(Field field, InputData inputData, boolean fromWebClient) {
        APIRequest sub = new APIRequest(inputData.getEntity() != null ? inputData.getEntity() : field.getRefEntity(), EntityOperation.ADD, inputData, fromWebClient);
        sub.navigationInfo = new NavigationInfo(entity, null, field, navigationInfo);
        sub.userId = userId;
        subRequests.add(sub);
        return sub;
    }

    public boolean isFromWebClient() {
        return fromWebClient;
    }

    public Object getTransientValue(String key) {
        return transientValues.get(key);
    }

    public void setTransientValue(String key, Object value) {
        transientValues.put(key, value);
    }
}
