/*
 * Loads every change stage definition into a map from stage id to stage name that callers cannot
 * change.
 */
package com.calvodex.servicedesk.change.db;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;

import java.util.Iterator;
import java.util.LinkedHashMap;

/** Change module queries. */
public class CMQueryUtil {

    private static final CMQueryUtil INSTANCE = new CMQueryUtil();

    public static CMQueryUtil getInstance() {
        return INSTANCE;
    }

    /** Stage id to stage name, of every ChangeStageDefinition row. */
    public ReadOnlyMap<Long, String> getAllStageDefinition() throws Exception {
        // The LinkedHashMap keeps the order the rows come back in, and the returned map iterates
        // in that order. A repeated STAGEID keeps the later name.
        LinkedHashMap<Long, String> stages = new LinkedHashMap<>();
        Iterator<Row> rows = DataAccessUtil.getInstance().get("ChangeStageDefinition", null).getRows("ChangeStageDefinition");
        while (rows.hasNext()) {
            Row row = rows.next();
            stages.put(row.getLong("STAGEID"), row.getString("NAME"));
        }
        return new ReadOnlyMap<>(stages);
    }
}
