/*
 * Fetches one column of the first matching row through DataAccessUtil, for callers that need a
 * single value.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;

/** Single-value lookups in the service desk's tables. */
public class DBUtilities {

    private static final DBUtilities INSTANCE = new DBUtilities();

    public static DBUtilities getInstance() {
        return INSTANCE;
    }

    /** The column of the first row of the table that matches the criteria; null when none does. */
    public Object getResultObject(String tableName, Criteria criteria, String columnName) throws DataAccessException {
        // Every matching row is read before the first value is taken, so among several matches the
        // store's order decides.
        return DataAccessUtil.getInstance().get(tableName, criteria).getFirstValue(tableName, columnName);
    }
}
