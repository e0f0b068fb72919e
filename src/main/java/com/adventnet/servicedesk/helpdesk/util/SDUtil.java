/*
 * Resolves a help desk status id to its name and falls back to the caller's default.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/** Help desk lookups. */
public class SDUtil {

    /** The STATUSNAME of the StatusDefinition row; defaultName when there is none. */
    public static String getStatusName(Long statusId, String defaultName) throws Exception {
        Row row = DataAccessUtil.getInstance().getRow("StatusDefinition", "STATUSID", statusId);
        // A row with a null STATUSNAME also yields defaultName, so the result is null only when
        // the default is null or the name column reads as null.
        return row == null || row.get("STATUSNAME") == null ? defaultName : row.getString("STATUSNAME");
    }
}
