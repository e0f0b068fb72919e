/* Stand-in for the persistence layer's query API: a join of a select query on equal columns; type 2 (INNER_JOIN) keeps only matched rows, type 1 (LEFT_JOIN) keeps the base row alone when nothing matches. */
package com.adventnet.ds.query;

import java.util.Arrays;

public class Join {

    private final String baseTable;
    private final String referencedTable;
    private final String baseAlias;
    private final String referencedAlias;
    private final String[] baseColumns;
    private final String[] referencedColumns;
    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(baseTable, referencedTable, baseColumns, referencedColumns, baseTable, referencedTable, joinType);
    }

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns,
                String baseAlias, String referencedAlias, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.baseAlias = baseAlias;
        this.referencedAlias = referencedAlias;
        this.joinType = joinType;
    }

    public String getBaseTableName() {
        return baseTable;
    }

    public String getReferencedTableName() {
        return referencedTable;
    }

    public String getBaseTableAlias() {
        return baseAlias;
    }

    public String getReferencedTableAlias() {
        return referencedAlias;
    }

    public String[] getBaseTableColumns() {
        return baseColumns;
    }

    public String[] getReferencedTableColumns() {
        return referencedColumns;
    }

    public int getJoinType() {
        return joinType;
    }

    @Override
    public String toString() {
        return (joinType == QueryConstants.INNER_JOIN ? "INNER JOIN " : "LEFT JOIN ") + referencedTable + " " + referencedAlias
                + " ON " + baseAlias + Arrays.toString(baseColumns) + "=" + Arrays.toString(referencedColumns);
    }
}
