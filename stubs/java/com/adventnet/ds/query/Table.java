/* Stand-in for the persistence layer's query API: names a table (and its alias) of the in-memory store, com.adventnet.persistence.DataStore. */
package com.adventnet.ds.query;

public class Table {

    private final String tableName;
    private final String tableAlias;

    public Table(String tableName) {
        this(tableName, tableName);
    }

    public Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public static Table getTable(String tableName, String tableAlias) {
        return new Table(tableName, tableAlias);
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    @Override
    public String toString() {
        return tableName.equals(tableAlias) ? tableName : tableName + " " + tableAlias;
    }
}
