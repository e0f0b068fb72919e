/*
 * Runs a SelectQuery through DataStore's table model and passes the copied rows to a reader the
 * caller supplies, so the caller shapes the result while this class only fetches.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataStore;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Runs select queries whose values are carried by their criteria. */
public final class SDQueryExecutor {

    /**
     * The private constructor leaves only static use.
     */
    private SDQueryExecutor() {
    }

    /** Hands the query's rows (its select columns) to the reader and returns what the reader makes of them. */
    public static Object execQuery(SelectQuery query, Function<DataSet, Object> reader) throws SQLException, QueryConstructionException {
        // The whole result is loaded into memory: each cell is copied into an Object array in
        // column order, so memory grows with rows times columns.
        CVTableModelImpl model = DataStore.getTableModel(query);
        List<String> columns = new ArrayList<>();
        for (int c = 0; c < model.getColumnCount(); c++) {
            columns.add(model.getColumnName(c));
        }
        List<Object[]> rows = new ArrayList<>();
        for (int r = 0; r < model.getRowCount(); r++) {
            Object[] row = new Object[columns.size()];
            for (int c = 0; c < row.length; c++) {
                row[c] = model.getValueAt(r, c);
            }
            rows.add(row);
        }
        // Column i of every row matches columns.get(i), in the model's order.
        return reader.apply(new DataSet(columns, rows));
    }
}
