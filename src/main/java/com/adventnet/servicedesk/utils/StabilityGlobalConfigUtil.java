/*
 * Reads one StabilityGlobalConfig value, matched on both category and parameter, through
 * DataAccessUtil. Nothing is cached, so every call reads the table.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;

/** The stability settings of the StabilityGlobalConfig table (CATEGORY, PARAMETER, PARAMVALUE): switches and limits of the housekeeping that keeps the server steady. */
public class StabilityGlobalConfigUtil {

    private static final StabilityGlobalConfigUtil INSTANCE = new StabilityGlobalConfigUtil();

    public static StabilityGlobalConfigUtil getInstance() {
        return INSTANCE;
    }

    /** The value of the parameter in the category; null when not set. */
    public String getStabilityConfigValue(String parameter, String category) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL, false));
        // Only the first matching row is used and none gives null; any failure of the read reaches
        // the caller through the broad throws clause.
        Row row = DataAccessUtil.getInstance().get("StabilityGlobalConfig", criteria).getFirstRow("StabilityGlobalConfig");
        return row == null ? null : row.getString("PARAMVALUE");
    }
}
