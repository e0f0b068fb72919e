/* Stand-in for the persistence layer's query API: a column of a table (or alias) in the in-memory store; "*" names every column. distinct() gives a DISTINCT column whose output name setColumnName() sets. */
package com.adventnet.ds.query;

public class Column {

    private final String tableAlias;
    private String columnName;
    private Column distinctOf;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public String getTableAlias() {
        return distinctOf != null ? distinctOf.getTableAlias() : tableAlias;
    }

    /** The name a projection of this column is read back under. */
    public String getColumnAlias() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public Column distinct() {
        Column col = new Column(getTableAlias(), columnName);
        col.distinctOf = this;
        return col;
    }

    public boolean isDistinct() {
        return distinctOf != null;
    }

    /** The stored column whose value this column reads. */
    public String getSourceColumnName() {
        return distinctOf != null ? distinctOf.getSourceColumnName() : columnName;
    }

    @Override
    public String toString() {
        return (isDistinct() ? "DISTINCT " : "") + getTableAlias() + "." + getSourceColumnName();
    }
}
