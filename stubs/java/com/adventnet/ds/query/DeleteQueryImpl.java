/* Stand-in for the persistence layer's query API: a delete query, run by com.adventnet.persistence.DeleteUtil. */
package com.adventnet.ds.query;

public class DeleteQueryImpl implements DeleteQuery {

    private final String tableName;
    private Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }
}
