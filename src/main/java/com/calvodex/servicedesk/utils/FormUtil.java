/*
 * Syncs the locally stored UEM/DC software and script tables with id-to-name maps, the shape
 * DCUtil's getSoftwaresFromDC and getScriptsFromDC return. Both update methods share replaceNames,
 * which reconciles a whole table in one DataObject and writes it with a single update.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** The UEM/DC software and scripts that request forms offer (DCSoftware: SOFTWAREID, SOFTWARENAME; DCScripts: SCRIPTID, SCRIPTNAME). */
public class FormUtil {

    private static final FormUtil INSTANCE = new FormUtil();

    public static FormUtil getInstance() {
        return INSTANCE;
    }

    public void updateDCSoftwareInfo(Map softwares) throws Exception {
        replaceNames("DCSoftware", "SOFTWAREID", "SOFTWARENAME", softwares);
    }

    public void updateDCScriptsInfo(Map scripts) throws Exception {
        replaceNames("DCScripts", "SCRIPTID", "SCRIPTNAME", scripts);
    }

    /** Makes the table hold exactly the id to name pairs given: renames the ids kept, deletes the others, adds the new. */
    private void replaceNames(String table, String idColumn, String nameColumn, Map<?, ?> names) throws Exception {
        Map<Long, Object> left = new HashMap<>();
        // Keys pass through toString into Long, so Integer, Long or numeric String ids all match
        // the table's long ids. A non-numeric key throws NumberFormatException.
        names.forEach((id, name) -> left.put(Long.valueOf(id.toString()), name));
        // A null criteria loads every row of the table.
        DataObject rows = DataAccessUtil.getInstance().get(table, null);
        for (Iterator<Row> it = rows.getRows(table); it.hasNext(); ) {
            Row row = it.next();
            if (left.containsKey(row.getLong(idColumn))) {
                // Removing each matched id from left leaves only ids with no row yet, which the
                // next loop adds. Example: table ids {1,2} and map ids {2,3} delete row 1, rename
                // row 2 and add row 3.
                row.set(nameColumn, left.remove(row.getLong(idColumn)));
            } else {
                rows.deleteRow(row);
            }
        }
        for (Map.Entry<Long, Object> entry : left.entrySet()) {
            Row row = new Row(table);
            row.set(idColumn, entry.getKey());
            row.set(nameColumn, entry.getValue());
            rows.addRow(row);
        }
        DataAccessUtil.getInstance().update(rows);
    }
}
