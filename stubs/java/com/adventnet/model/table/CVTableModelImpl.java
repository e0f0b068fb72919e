/* Stand-in for the persistence layer's table model: the projected rows of a select query (DataStore.getTableModel), with the count of rows before the query's range. */
package com.adventnet.model.table;

import java.util.List;

public class CVTableModelImpl {

    private final List<String> columnNames;
    private final List<Object[]> rows;
    private final long totalRecordsCount;

    public CVTableModelImpl(List<String> columnNames, List<Object[]> rows, long totalRecordsCount) {
        this.columnNames = columnNames;
        this.rows = rows;
        this.totalRecordsCount = totalRecordsCount;
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return columnNames.size();
    }

    public String getColumnName(int column) {
        return columnNames.get(column);
    }

    public Object getValueAt(int row, int column) {
        return rows.get(row)[column];
    }

    public long getTotalRecordsCount() {
        return totalRecordsCount;
    }
}
