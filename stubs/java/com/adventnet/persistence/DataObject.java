/* Stand-in for the persistence layer: rows of the in-memory store grouped by table, which records what was added, changed and deleted; DataStore.save (DataAccessUtil add / update) writes that. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataObject implements Cloneable {

    private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();
    private List<Row> deleted = new ArrayList<>();

    public void addRow(Row row) {
        rows(row.getTableName(), true).add(row);
    }

    /** Marks a row of this object as changed; a copy of one of its rows takes that row's place. */
    public void updateRow(Row row) {
        List<Row> list = rows(row.getTableName(), true);
        for (int i = 0; i < list.size(); i++) {
            Row each = list.get(i);
            if (each == row) {
                return;
            }
            if (row.storeId != 0 && each.storeId == row.storeId) {
                list.set(i, row);
                return;
            }
        }
        list.add(row);
    }

    public void deleteRow(Row row) {
        List<Row> list = rows(row.getTableName(), false);
        if (list != null) {
            list.removeIf(each -> each == row || (row.storeId != 0 && each.storeId == row.storeId));
            if (list.isEmpty()) {
                tables.remove(row.getTableName().toUpperCase());
            }
        }
        if (row.storeId != 0) {
            deleted.add(row);
        }
    }

    public void deleteRows(String tableName, Criteria criteria) {
        for (Row row : matching(tableName, criteria)) {
            deleteRow(row);
        }
    }

    public Iterator<Row> getRows(String tableName) {
        return matching(tableName, null).iterator();
    }

    public Iterator<Row> getRows(String tableName, Criteria criteria) {
        return matching(tableName, criteria).iterator();
    }

    public Row getRow(String tableName) {
        return getRow(tableName, null);
    }

    public Row getRow(String tableName, Criteria criteria) {
        List<Row> rows = matching(tableName, criteria);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Row getFirstRow(String tableName) {
        return getRow(tableName, null);
    }

    public Object getFirstValue(String tableName, String columnName) {
        return getValue(tableName, columnName, null);
    }

    public Object getValue(String tableName, String columnName, Criteria criteria) {
        Row row = getRow(tableName, criteria);
        return row == null ? null : row.get(columnName);
    }

    public Iterator<Object> get(String tableName, String columnName) {
        List<Object> values = new ArrayList<>();
        for (Row row : matching(tableName, null)) {
            values.add(row.get(columnName));
        }
        return values.iterator();
    }

    /** Sets the column on every row of the table in this object. */
    public void set(String tableName, String columnName, Object value) {
        for (Row row : matching(tableName, null)) {
            row.set(columnName, value);
        }
    }

    public boolean containsTable(String tableName) {
        List<Row> rows = rows(tableName, false);
        return rows != null && !rows.isEmpty();
    }

    public int size(String tableName) {
        List<Row> rows = rows(tableName, false);
        return rows == null ? 0 : rows.size();
    }

    public boolean isEmpty() {
        for (List<Row> rows : tables.values()) {
            if (!rows.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** Adds the other object's rows (a row already here, by stored row or key, is replaced) and its deletions. */
    public void merge(DataObject other) {
        for (List<Row> rows : other.tables.values()) {
            for (Row row : rows) {
                List<Row> list = rows(row.getTableName(), true);
                int at = -1;
                for (int i = 0; i < list.size() && at < 0; i++) {
                    Row each = list.get(i);
                    List<Object> pk = row.getPKValues();
                    if (each == row || (row.storeId != 0 && each.storeId == row.storeId)
                            || (pk != null && !pk.contains(null) && pk.equals(each.getPKValues()))) {
                        at = i;
                    }
                }
                if (at >= 0) {
                    list.set(at, row);
                } else {
                    list.add(row);
                }
            }
        }
        for (Row row : other.deleted) {
            deleteRow(row);
        }
    }

    @Override
    public Object clone() {
        try {
            DataObject copy = (DataObject) super.clone();
            copy.tables = new LinkedHashMap<>();
            for (Map.Entry<String, List<Row>> entry : tables.entrySet()) {
                List<Row> rows = new ArrayList<>();
                for (Row row : entry.getValue()) {
                    rows.add((Row) row.clone());
                }
                copy.tables.put(entry.getKey(), rows);
            }
            copy.deleted = new ArrayList<>(deleted);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    List<Row> allRows() {
        List<Row> all = new ArrayList<>();
        tables.values().forEach(all::addAll);
        return all;
    }

    List<Row> deletedRows() {
        return deleted;
    }

    private List<Row> rows(String tableName, boolean create) {
        String name = tableName.toUpperCase();
        return create ? tables.computeIfAbsent(name, k -> new ArrayList<>()) : tables.get(name);
    }

    private List<Row> matching(String tableName, Criteria where) {
        List<Row> result = new ArrayList<>();
        List<Row> rows = rows(tableName, false);
        Criteria criteria = where == null ? null : where.resolved();
        if (rows != null) {
            for (Row row : rows) {
                if (criteria == null || criteria.matches(col -> row.get(col.getSourceColumnName()))) {
                    result.add(row);
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "DataObject" + tables + (deleted.isEmpty() ? "" : " deleted " + deleted);
    }
}
