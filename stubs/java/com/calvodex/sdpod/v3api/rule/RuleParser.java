/* Stand-in for the v3 API framework: builds search criteria JSON and turns it into store Criteria over an entity's columns (a dotted field such as stage.name or support_group.id goes through the referred table). */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RuleParser {

    /** Condition names, at the index of their QueryConstants comparator. */
    private static final List<String> CONDITIONS = Arrays.asList("is", "is not", "like", "not like", "greater or equal",
            "greater than", "lesser or equal", "lesser than", "in", "not in", "contains", "not contains", "starts with", "ends with");
    private static final List<String> SYMBOLS = Arrays.asList("=", "!=", null, null, ">=", ">", "<=", "<");

    private RuleParser() {
    }

    public static JSONObject getCriteriaObject(String field, Object value, int comparator) {
        JSONObject criteria = new JSONObject().put("field", field).put("condition", CONDITIONS.get(comparator));
        return value != null && value.getClass().isArray() ? criteria.put("values", new JSONArray(value)) : criteria.put("value", value);
    }

    /** Reads one criteria object or a list of them. */
    public static Rule getRule(Object criteria) {
        return new Rule(criteria instanceof JSONArray ? (JSONArray) criteria : new JSONArray().put(criteria));
    }

    public static Criteria getCriteria(Entity entity, Rule rule) throws SDPAPIException {
        Criteria result = null;
        for (int i = 0; i < rule.conditions.length(); i++) {
            JSONObject item = rule.conditions.getJSONObject(i);
            Criteria criteria = item.has("field") ? condition(entity, item.getString("field"), item) : null;
            JSONArray children = item.optJSONArray("children");
            if (children != null) {
                Criteria inner = getCriteria(entity, new Rule(children));
                criteria = criteria == null ? inner : criteria.and(inner);
            }
            boolean or = "or".equalsIgnoreCase(item.optString("logical_operator"));
            result = result == null ? criteria : or ? result.or(criteria) : result.and(criteria);
        }
        return result;
    }

    private static Criteria condition(Entity entity, String path, JSONObject item) throws SDPAPIException {
        String[] parts = path.split("\\.", 2);
        String rest = parts.length > 1 && !parts[1].equals("id") ? parts[1] : null;
        Field field = entity.getFieldByName(parts[0]);
        String column = parts[0].equals("id") ? entity.getIdColumn() : field == null ? null : field.getColumn();
        Entity ref = field == null ? null : field.getRefEntity();
        if (column != null && rest == null) {
            return compare(Column.getColumn(entity.getTable(), column), item);
        }
        if (ref == null) {
            throw new SDPAPIException(4001, path);
        }
        // Through the referred table: a lookup's ids, a link table's or the child records' links.
        Criteria inner;
        String table = field.meta.optString("via", ref.getTable());
        if (field.meta.has("via")) {
            Column viaColumn = Column.getColumn(table, field.meta.getString("column"));
            inner = rest == null ? compare(viaColumn, item)
                    : new Criteria(viaColumn, subQuery(path, ref.getTable(), ref.getIdColumn(), condition(ref, rest, item)), QueryConstants.IN);
        } else {
            inner = condition(ref, rest == null ? "id" : rest, item);
        }
        String select = column != null ? ref.getIdColumn() : field.isChild() ? ref.getLinkColumn() : field.meta.getString("link");
        return new Criteria(Column.getColumn(entity.getTable(), column != null ? column : entity.getIdColumn()),
                subQuery(path, table, select, inner), QueryConstants.IN);
    }

    private static Criteria compare(Column column, JSONObject item) throws SDPAPIException {
        String condition = item.optString("condition", "is").toLowerCase();
        int comparator = SYMBOLS.contains(condition) ? SYMBOLS.indexOf(condition) : CONDITIONS.indexOf(condition);
        if (comparator < 0) {
            throw new SDPAPIException(4001, "condition");
        }
        Object value = item.has("values") ? item.getJSONArray("values").toList() : item.opt("value");
        value = value instanceof JSONObject ? ((JSONObject) value).opt("id") : value == JSONObject.NULL ? null : value;
        return new Criteria(column, value, comparator, false);
    }

    private static DerivedColumn subQuery(String name, String table, String column, Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        query.addSelectColumn(Column.getColumn(table, column));
        query.setCriteria(criteria);
        return new DerivedColumn(name, query);
    }
}
