/*
 * Builds an id-to-colour map from every row of either StatusDefinition or PriorityDefinition,
 * chosen by the type argument.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** What tasks and requests share: the colours of their statuses and priorities. */
public class TaskReqUtil {

    private static final TaskReqUtil INSTANCE = new TaskReqUtil();

    public static TaskReqUtil getInstance() {
        return INSTANCE;
    }

    /** Status ("status") or priority (else) id to its COLOR. */
    public Map<String, Object> getStatusPriorityColorMap(String type) throws DataAccessException {
        // Case-insensitive: Status or STATUS picks statuses. Any other value, including null,
        // picks priorities.
        boolean status = "status".equalsIgnoreCase(type);
        String table = status ? "StatusDefinition" : "PriorityDefinition";
        Map<String, Object> colors = new LinkedHashMap<>();
        // A null criteria reads the whole table. The LinkedHashMap keeps rows in read order, keyed
        // by the id as a string.
        for (Iterator<Row> it = DataAccessUtil.getInstance().get(table, null).getRows(table); it.hasNext();) {
            Row row = it.next();
            colors.put(row.getString(status ? "STATUSID" : "PRIORITYID"), row.get("COLOR"));
        }
        return colors;
    }
}
