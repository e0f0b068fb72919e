/*
 * Wraps DataStore reads and writes behind one shared instance and adds a per-thread transaction.
 * Transaction.begin puts a list in the PENDING thread local, add and update then append to it
 * instead of saving, and commit merges the list into one DataObject and saves it once. Without
 * begin, writes save at once, and query-based update and delete always run at once.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DataStore;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the service desk's tables. add and update write what the data object records
 * (its new, changed and deleted rows); inside a transaction of this thread they wait for commit.
 */
public class DataAccessUtil {

    private static final DataAccessUtil INSTANCE = new DataAccessUtil();
    /**
     * Null means this thread has no open transaction.
     */
    private static final ThreadLocal<List<DataObject>> PENDING = new ThreadLocal<>();
    /**
     * One Transaction object serves all threads because its state lives in the thread local.
     */
    private static final Transaction TRANSACTION = new Transaction();

    public static DataAccessUtil getInstance() {
        return INSTANCE;
    }

    public DataObject constructDataObject() {
        return new DataObject();
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataStore.get(query);
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataStore.get(tableName, criteria);
    }

    /** The first row of the table whose column equals the value; null when there is none. */
    public Row getRow(String tableName, String columnName, Object value) throws DataAccessException {
        return get(tableName, new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.EQUAL)).getFirstRow(tableName);
    }

    public DataObject add(DataObject dataObject) throws DataAccessException {
        // add and update share one path, since the data object itself records which rows are new,
        // changed or deleted.
        return update(dataObject);
    }

    public DataObject update(DataObject dataObject) throws DataAccessException {
        List<DataObject> pending = PENDING.get();
        if (pending != null) {
            // Pending objects are kept by reference, so changes made to them before commit are
            // saved as well.
            pending.add(dataObject);
        } else {
            DataStore.save(dataObject);
        }
        return dataObject;
    }

    public int update(UpdateQuery query) throws DataAccessException {
        // Runs at once even inside a transaction and is not undone by rollback.
        return DataStore.update(query);
    }

    /** Deletes the rows of the criteria's table that match it. */
    public int delete(Criteria criteria) throws DataAccessException {
        // Runs at once even inside a transaction and is not undone by rollback.
        return DataStore.delete(criteria);
    }

    /** The thread's transaction: the data objects added or updated after begin are written together at commit, or dropped at rollback. */
    public Transaction getUserTransaction() {
        return TRANSACTION;
    }

    public static class Transaction {

        public void begin() {
            // Calling begin again drops anything still pending from an earlier begin.
            PENDING.set(new ArrayList<>());
        }

        public void commit() throws DataAccessException {
            List<DataObject> pending = PENDING.get();
            // The thread local is cleared before saving, so a failing save does not leave the
            // thread inside a transaction.
            PENDING.remove();
            if (pending != null && !pending.isEmpty()) {
                DataObject all = new DataObject();
                // Pending objects are merged in the order they were added.
                pending.forEach(all::merge);
                DataStore.save(all);
            }
        }

        public void rollback() {
            // Only the pending list is dropped; rows saved without a transaction and query-based
            // writes stay.
            PENDING.remove();
        }
    }
}
