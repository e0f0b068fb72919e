/* Stand-in for the persistence layer: a row of a table of the in-memory store, a map of column (upper case) to value. new Row(table) fills the generated primary key at once when the schema says the table has one. Whole numbers are kept as Long; a copy of a row has its own copy of JSON values. */
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Row implements Cloneable {

    private final String tableName;
    private LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    /** The id of the stored row this row was read from; 0 for a row not yet stored. */
    long storeId;

    public Row(String tableName) {
        this.tableName = DataStore.tableName(tableName);
        DataStore.fillGeneratedKey(this);
    }

    Row(String tableName, boolean bare) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String columnName) {
        return values.get(columnName.toUpperCase());
    }

    public Long getLong(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public String getString(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value.toString();
    }

    public void set(String columnName, Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            value = ((Number) value).longValue();
        }
        values.put(columnName.toUpperCase(), value);
    }

    public List<String> getColumns() {
        return new ArrayList<>(values.keySet());
    }

    public Map<String, Object> getValues() {
        return values;
    }

    /** The primary key values, in the schema's order; null when the table has no key. */
    public List<Object> getPKValues() {
        List<String> key = DataStore.keyColumns(tableName);
        if (key.isEmpty()) {
            return null;
        }
        List<Object> pk = new ArrayList<>();
        for (String col : key) {
            pk.add(values.get(col));
        }
        return pk;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object clone() {
        try {
            Row copy = (Row) super.clone();
            copy.values = (LinkedHashMap<String, Object>) values.clone();
            copy.values.replaceAll((column, value) -> value instanceof JSONObject ? new JSONObject(value.toString())
                    : value instanceof JSONArray ? new JSONArray(value.toString()) : value);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
