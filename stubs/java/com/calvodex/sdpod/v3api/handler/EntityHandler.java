/* Stand-in for the v3 API framework: the entity handler, an engine that runs API calls on the entity's table in the in-memory store. */
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DataStore;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs get, list, add (with inline children and sub-requests), update, delete, bulk delete and
 * convenience operations (and "metainfo": its fields) on the entity's table as v3-entities.json maps it, and tells the entity's
 * listeners of each write with the beans before and after it.
 */
public class EntityHandler {

    private static final Logger LOGGER = Logger.getLogger(EntityHandler.class.getName());

    protected Entity entity;

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    /** Runs the request as the current one and leaves its response in request.er and request.result. */
    public void handleAPICall(APIRequest request) {
        APIRequest previous = APIContext.set(request);
        try {
            request.er = run(request);
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "API call on " + entity.getName() + " failed", e);
            request.er = new EntityOrRelationshipResponse(entity.getKey());
            EntityMessages messages = new EntityMessages();
            messages.addFailure(e);
            request.er.addMessages(messages);
        } finally {
            APIContext.set(previous);
        }
        request.result = new APIResult(request.er);
    }

    private EntityOrRelationshipResponse run(APIRequest request) throws Exception {
        if (request.convenienceOperation != null && !"metainfo".equals(request.convenienceOperation) && request.entityId != null) {
            existing(request.entityId, false);
        }
        AuthInfo authInfo = new AuthInfo(entity, request.operation, request.entityIds != null);
        authInfo.operationName = request.convenienceOperation;
        if (!request.requestPolicy.skipAuthorization
                && !isAuthorized(authInfo, null, request.entityId == null ? null : getBean(request.entityId), request)) {
            throw new SDPAPIException(4002);
        }
        if ("metainfo".equals(request.convenienceOperation)) {
            JSONObject fields = new JSONObject();
            for (Field field : entity.getFields()) {
                fields.put(field.getName(), field.getMetaInfo(request.reqPath, null));
            }
            addAdditionalDataInMetaInfo(fields, request);
            return response("metainfo", new JSONObject().put("fields", fields));
        }
        if (request.convenienceOperation != null) {
            APIResult result = handleconvenienceOperation(request, request.convenienceOperation);
            if (result == null) {
                throw new SDPAPIException(4000, request.convenienceOperation);
            }
            return result.er;
        }
        if (request.entityIds != null) {
            return bulkDelete(request);
        }
        JSONObject data = request.inputData.getEntityJSON();
        switch (request.operation) {
            case ADD:
                return response(entity.getKey(), add(request, data));
            case UPDATE:
                return response(entity.getKey(), update(request, request.entityId, data));
            case DELETE:
                delete(request, request.entityId);
                return response(entity.getKey(), null);
            default:
                return request.entityId == null ? list(request) : response(entity.getKey(), existing(request.entityId));
        }
    }

    /** Whether the request's user may run it; every request by default. */
    public boolean isAuthorized(AuthInfo authInfo, Map<String, Object> fieldDiff, EntityBeanObject bean, APIRequest request) throws Exception {
        return true;
    }

    /** Adds the handler's own fields to the metainfo (the fields of the entity, by name) that the "metainfo" operation answers. */
    public void addAdditionalDataInMetaInfo(JSONObject metainfoFields, APIRequest request) throws Exception {
    }

    /** Runs a convenience operation that v3-entities.json lists as the field values it sets; null for any other. */
    public APIResult handleconvenienceOperation(APIRequest request, String operation) throws Exception {
        JSONObject preset = entity.meta.optJSONObject("operations", new JSONObject()).optJSONObject(operation);
        if (preset == null) {
            return null;
        }
        JSONObject data = with(with(new JSONObject(), request.inputData.getEntityJSON()), preset);
        return new APIResult(response(entity.getKey(), update(request, request.entityId, data)));
    }

    public SelectQuery getSelectQueryWithoutSelectColumns() {
        return new SelectQueryImpl(Table.getTable(entity.getTable()));
    }

    public Criteria getCriteria(Rule rule, SelectQuery query) throws SDPAPIException {
        return RuleParser.getCriteria(entity, rule);
    }

    private static EntityOrRelationshipResponse response(String name, Object data) {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(name);
        er.setData(data);
        return er;
    }

    private EntityOrRelationshipResponse list(APIRequest request) throws Exception {
        JSONObject input = request.inputData.getInputJSON() == null ? new JSONObject() : request.inputData.getInputJSON();
        JSONObject listInfo = input.optJSONObject("list_info", input);
        SelectQuery query = getSelectQueryWithoutSelectColumns();
        query.addSelectColumn(Column.getColumn(entity.getTable(), "*"));
        Criteria criteria = and(scope(request.navigationInfo), equal(listInfo.optJSONObject("search_fields", new JSONObject())));
        if (listInfo.has("search_criteria")) {
            criteria = and(criteria, getCriteria(RuleParser.getRule(listInfo.get("search_criteria")), query));
        }
        query.setCriteria(criteria);
        Field sort = entity.getFieldByName(listInfo.optString("sort_field", entity.meta.optString("sort")));
        String sortColumn = sort != null && sort.getColumn() != null ? sort.getColumn() : entity.getIdColumn();
        query.addSortColumn(new SortColumn(Column.getColumn(entity.getTable(), sortColumn), !"desc".equalsIgnoreCase(listInfo.optString("sort_order"))));
        List<Row> rows = rows(DataStore.get(query));
        int start = Math.max(listInfo.optInt("start_index", 1), 1);
        int end = Math.min(start - 1 + listInfo.optInt("row_count", 10), rows.size());
        List<Object> required = listInfo.optJSONArray("fields_required", new JSONArray()).toList();
        JSONArray records = new JSONArray();
        for (Row row : rows.subList(Math.min(start - 1, end), end)) {
            EntityBeanObject bean = toBean(row, true);
            bean.keySet().removeIf(key -> !required.isEmpty() && !key.equals("id") && !required.contains(key));
            records.put(bean);
        }
        EntityOrRelationshipResponse er = response(entity.getPluralName(), records);
        er.listInfo = new JSONObject().put("start_index", start).put("row_count", records.length()).put("has_more_rows", end < rows.size());
        if (listInfo.optBoolean("get_total_count")) {
            er.listInfo.put("total_count", rows.size());
        }
        return er;
    }

    /** The fixed field values of the entity's records, and the parent's id when under one. */
    private Criteria scope(NavigationInfo navigation) throws SDPAPIException {
        Criteria criteria = equal(entity.meta.optJSONObject("where", new JSONObject()));
        if (navigation != null && navigation.id != null && entity.getLinkColumn() != null) {
            criteria = and(criteria, new Criteria(Column.getColumn(entity.getTable(), entity.getLinkColumn()), navigation.id, QueryConstants.EQUAL));
        }
        return criteria;
    }

    private Criteria equal(JSONObject fieldValues) throws SDPAPIException {
        JSONArray conditions = new JSONArray();
        fieldValues.keySet().forEach(key -> conditions.put(RuleParser.getCriteriaObject(key, fieldValues.get(key), QueryConstants.EQUAL)));
        return RuleParser.getCriteria(entity, RuleParser.getRule(conditions));
    }

    /** Puts the source's keys into the target, which it returns. */
    private static JSONObject with(JSONObject target, JSONObject source) {
        source.keySet().forEach(key -> target.put(key, source.get(key)));
        return target;
    }

    private static Criteria and(Criteria a, Criteria b) {
        return a == null ? b : a.and(b);
    }

    private List<Row> rows(DataObject dataObject) {
        List<Row> rows = new ArrayList<>();
        dataObject.getRows(entity.getTable()).forEachRemaining(rows::add);
        return rows;
    }

    private Criteria idCriteria(Long id) {
        return new Criteria(Column.getColumn(entity.getTable(), entity.getIdColumn()), id, QueryConstants.EQUAL);
    }

    /** The record as a bean, or null when there is none. */
    public EntityBeanObject getBean(Long id) throws Exception {
        return getBean(id, true);
    }

    private EntityBeanObject getBean(Long id, boolean deep) throws Exception {
        Row row = DataStore.get(entity.getTable(), idCriteria(id)).getFirstRow(entity.getTable());
        return row == null ? null : toBean(row, deep);
    }

    private EntityBeanObject existing(Long id) throws Exception {
        return existing(id, true);
    }

    /** The record as a bean (deep or not), refused as not found when there is none. */
    private EntityBeanObject existing(Long id, boolean deep) throws Exception {
        EntityBeanObject bean = id == null ? null : getBean(id, deep);
        if (bean == null) {
            throw new SDPAPIException(4007, entity.getKey() + " " + id);
        }
        return bean;
    }

    /**
     * The row as a bean: id as a string, each mapped column, a lookup as the referred record (as
     * {"id"} when not deep or not an entity here), inline children when deep.
     */
    protected EntityBeanObject toBean(Row row, boolean deep) throws Exception {
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
        Long id = row.getLong(entity.getIdColumn());
        bean.put("id", String.valueOf(id));
        for (Field field : entity.getFields()) {
            Entity ref = field.getRefEntity();
            Object value = field.getColumn() == null ? null : row.get(field.getColumn());
            if (value != null) {
                EntityBeanObject referred = deep && ref != null ? ref.getHandlerInstance().getBean(Long.valueOf(value.toString()), false) : null;
                bean.put(field.getName(), !field.meta.has("entity") ? value
                        : referred != null ? referred : new JSONObject().put("id", String.valueOf(value)));
            } else if (deep && field.meta.optBoolean("inline")) {
                JSONArray children = ref.getHandlerInstance().children(id, field);
                if (!field.meta.optBoolean("one") || !children.isEmpty()) {
                    bean.put(field.getName(), field.meta.optBoolean("one") ? children.get(0) : children);
                }
            }
        }
        return bean;
    }

    /** The records of this entity under the parent record that the parent's field shows. */
    private JSONArray children(Long parentId, Field field) throws Exception {
        Criteria criteria = and(new Criteria(Column.getColumn(entity.getTable(), entity.getLinkColumn()), parentId, QueryConstants.EQUAL),
                equal(field.meta.optJSONObject("where", new JSONObject())));
        JSONArray beans = new JSONArray();
        for (Row row : rows(DataStore.get(entity.getTable(), criteria))) {
            beans.put(toBean(row, true));
        }
        return beans;
    }

    /** Sets the row's columns from the input's mapped fields; a lookup takes the referred record's id. */
    private void fill(Row row, JSONObject data) throws Exception {
        for (String key : data.keySet()) {
            Field field = entity.getFieldByName(key);
            if (field != null && field.getColumn() != null) {
                Object value = data.get(key);
                Entity ref = field.getRefEntity();
                row.set(field.getColumn(), value == JSONObject.NULL ? null : ref != null ? ref.getHandlerInstance().resolveId(value, key)
                        : field.meta.has("entity") ? Long.valueOf(String.valueOf(value instanceof JSONObject ? ((JSONObject) value).get("id") : value)) : value);
            }
        }
    }

    /** The id a lookup value names: {"id"}, a number, or the record whose fields match (a bare text is a name). */
    private Long resolveId(Object value, String fieldName) throws Exception {
        Object id = value instanceof JSONObject ? ((JSONObject) value).opt("id") : value;
        if (id != null && id.toString().matches("-?\\d+")) {
            return Long.valueOf(existing(Long.valueOf(id.toString()), false).getString("id"));
        }
        JSONObject keys = value instanceof JSONObject ? (JSONObject) value : new JSONObject().put("name", value);
        Row row = DataStore.get(entity.getTable(), equal(keys)).getFirstRow(entity.getTable());
        if (row == null) {
            throw new SDPAPIException(4001, fieldName);
        }
        return row.getLong(entity.getIdColumn());
    }

    protected EntityBeanObject add(APIRequest request, JSONObject data) throws Exception {
        Row row = new Row(entity.getTable());
        NavigationInfo navigation = request.navigationInfo;
        JSONObject values = new JSONObject();
        entity.getFields().stream().filter(field -> field.meta.has("default")).forEach(field -> values.put(field.getName(), field.meta.get("default")));
        fill(row, with(with(values, data), entity.meta.optJSONObject("where", new JSONObject())));
        // A record added under a parent belongs to that parent, whatever parent the input names.
        if (navigation != null && navigation.id != null && entity.getLinkColumn() != null) {
            navigation.entity.getHandlerInstance().existing(navigation.id, false);
            row.set(entity.getLinkColumn(), navigation.id);
        }
        DataObject dataObject = new DataObject();
        dataObject.addRow(row);
        DataStore.save(dataObject);
        Long id = row.getLong(entity.getIdColumn());
        for (Field field : entity.getFields()) {
            Object value = field.meta.optBoolean("inline") ? data.opt(field.getName()) : null;
            JSONArray children = value instanceof JSONArray ? (JSONArray) value : new JSONArray();
            if (value instanceof JSONObject) {
                children.put(value);
            }
            for (int i = 0; i < children.length(); i++) {
                JSONObject child = with(with(new JSONObject(), children.getJSONObject(i)), field.meta.optJSONObject("where", new JSONObject()));
                Entity ref = field.getRefEntity();
                APIRequest sub = new APIRequest(ref, EntityOperation.ADD, new InputData(child, ref, null), false);
                sub.navigationInfo = new NavigationInfo(entity, id, field, navigation);
                sub.userId = request.userId;
                ref.getHandlerInstance().add(sub, child);
            }
        }
        for (APIRequest sub : request.subRequests) {
            sub.navigationInfo.id = id;
            sub.entity.getHandlerInstance().handleAPICall(sub);
        }
        EntityBeanObject bean = existing(id);
        fire(request, EventType.ADD, null, bean);
        return bean;
    }

    protected EntityBeanObject update(APIRequest request, Long id, JSONObject data) throws Exception {
        DataObject dataObject = DataStore.get(entity.getTable(), idCriteria(id));
        Row row = dataObject.getFirstRow(entity.getTable());
        if (row == null) {
            throw new SDPAPIException(4007, entity.getKey() + " " + id);
        }
        EntityBeanObject old = toBean(row, true);
        old.markreadonly(true);
        fill(row, data);
        DataStore.save(dataObject);
        EntityBeanObject bean = existing(id);
        fire(request, EventType.UPDATE, old, bean);
        return bean;
    }

    protected void delete(APIRequest request, Long id) throws Exception {
        EntityBeanObject old = existing(id);
        old.markreadonly(true);
        DataStore.delete(entity.getTable(), idCriteria(id));
        fire(request, EventType.DELETE, old, null);
    }

    private EntityOrRelationshipResponse bulkDelete(APIRequest request) {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getPluralName());
        er.recordStatuses = new JSONArray();
        for (Long id : request.entityIds) {
            JSONObject status = new JSONObject().put("id", String.valueOf(id)).put("status_code", 2000).put("status", "success");
            try {
                delete(request, id);
            } catch (Exception e) {
                EntityMessages messages = new EntityMessages();
                messages.addFailure(e);
                status.put("status_code", 4000).put("status", "failed").put("messages", messages.getMessages());
            }
            er.recordStatuses.put(status);
        }
        return er;
    }

    private void fire(APIRequest request, EventType type, EntityBeanObject old, EntityBeanObject bean) throws Exception {
        for (EntityListener listener : entity.getListeners()) {
            listener.afterDBEvent(new EntityEvent(type, request, old, bean));
        }
    }
}
