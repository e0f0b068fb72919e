/* Stand-in for the persistence layer's query API: a select over the in-memory store (run by com.adventnet.persistence.DataStore). */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

    Table getBaseTable();

    void addSelectColumn(Column column);

    List<Column> getSelectColumns();

    void addJoin(Join join);

    List<Join> getJoins();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    List<SortColumn> getSortColumns();

    void setRange(Range range);

    Range getRange();
}
