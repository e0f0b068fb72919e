/* Stand-in for the persistence layer's query API: a sub-query used as the value of an IN / NOT IN criteria; its values are the sub-query's first select column. */
package com.adventnet.ds.query;

public class DerivedColumn extends Column {

    private final SelectQuery subQuery;

    public DerivedColumn(String name, SelectQuery subQuery) {
        super(null, name);
        this.subQuery = subQuery;
    }

    public SelectQuery getSubQuery() {
        return subQuery;
    }

    @Override
    public String toString() {
        return "(" + subQuery + ")";
    }
}
