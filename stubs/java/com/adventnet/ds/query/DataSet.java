/* Stand-in for the persistence layer's query API: a cursor over the projected rows of a select query. */
package com.adventnet.ds.query;

import java.util.List;

public class DataSet {

    private final List<String> columnNames;
    private final List<Object[]> rows;
    private int current = -1;

    public DataSet(List<String> columnNames, List<Object[]> rows) {
        this.columnNames = columnNames;
        this.rows = rows;
    }

    public boolean next() {
        return ++current < rows.size();
    }

    public Object getValue(String columnName) {
        for (int i = 0; i < columnNames.size(); i++) {
            if (columnNames.get(i).equalsIgnoreCase(columnName)) {
                return rows.get(current)[i];
            }
        }
        throw new IllegalArgumentException("No column " + columnName + " in " + columnNames);
    }

    public Long getAsLong(String columnName) {
        Object value = getValue(columnName);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public String getAsString(String columnName) {
        Object value = getValue(columnName);
        return value == null ? null : value.toString();
    }
}
