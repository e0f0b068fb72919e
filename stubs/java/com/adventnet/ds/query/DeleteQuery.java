/* Stand-in for the persistence layer's query API: a delete of the rows of one table that match a criteria. */
package com.adventnet.ds.query;

public interface DeleteQuery {

    String getTableName();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();
}
