/* Stand-in for the persistence layer: runs a delete query on the in-memory store. */
package com.adventnet.persistence;

import com.adventnet.ds.query.DeleteQuery;

public class DeleteUtil {

    public static int executeDelete(DeleteQuery query) throws DataAccessException {
        return DataStore.delete(query.getTableName(), query.getCriteria());
    }
}
