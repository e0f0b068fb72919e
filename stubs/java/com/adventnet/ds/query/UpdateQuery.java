/* Stand-in for the persistence layer's query API: an update of the rows of one table that match a criteria. */
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery {

    String getTableName();

    void setUpdateColumn(String columnName, Object value);

    Map<String, Object> getUpdateColumns();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();
}
