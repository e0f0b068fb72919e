/*
 * Hands a select query to the DataStore and returns the rows of its select columns as a table
 * model, through one shared instance.
 */
package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataStore;

/** Runs the select query of a list: its select columns as a table model. */
public class SelectQueryUtil {

    private static final SelectQueryUtil INSTANCE = new SelectQueryUtil();

    public static SelectQueryUtil getInstance() {
        return INSTANCE;
    }

    /**
     * This delegates straight to DataStore.getTableModel, with no caching or paging of its own.
     */
    public CVTableModelImpl getTableModel(SelectQuery query) {
        return DataStore.getTableModel(query);
    }
}
