/* Stand-in for the persistence layer's query API: the select query of the in-memory store. addJoin(null) adds no join. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private final Table baseTable;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    public Table getBaseTable() {
        return baseTable;
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    public void addJoin(Join join) {
        if (join != null) {
            joins.add(join);
        }
    }

    public List<Join> getJoins() {
        return joins;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public Range getRange() {
        return range;
    }

    @Override
    public String toString() {
        return "SELECT " + selectColumns + " FROM " + baseTable + " " + joins + " WHERE " + criteria;
    }
}
