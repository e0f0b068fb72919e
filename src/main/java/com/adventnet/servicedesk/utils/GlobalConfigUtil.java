/*
 * Reads settings from the GlobalConfig table cached by ServiceDeskUtil and writes them through
 * DataAccessUtil. Reads match category and parameter on the cached rows; writes load the row from
 * the table, then add, change or delete it and save the data object.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/** The settings of the GlobalConfig table (CATEGORY, PARAMETER, PARAMVALUE). */
public class GlobalConfigUtil {

    private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

    public static GlobalConfigUtil getInstance() {
        return INSTANCE;
    }

    /** The value of the parameter in the category; null when not set. */
    public String getGlobalConfigValue(String parameter, String category) {
        return getGlobalConfigValue(parameter, category, null);
    }

    public String getGlobalConfigValue(String parameter, String category, String defaultValue) {
        // The false flag marks both matches as case-insensitive, unlike the exact match of the
        // write path.
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL, false));
        Row row = ServiceDeskUtil.getInstance().getGlobalConfigCache().getRow("GlobalConfig", criteria);
        // A row whose PARAMVALUE is null counts as not set, so the default comes back. Example:
        // with no HTML row in the Notification category and a default of false, the result is
        // false.
        return row == null || row.get("PARAMVALUE") == null ? defaultValue : row.getString("PARAMVALUE");
    }

    /** Sets the parameter of the category; null removes it. */
    public void setGlobalConfigValue(String parameter, String category, String value) throws Exception {
        // Reads the table directly rather than the cache, with exact matches.
        DataObject config = DataAccessUtil.getInstance().get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL)));
        Row row = config.getFirstRow("GlobalConfig");
        // Three outcomes: an existing row with a null value is deleted, a value updates the row or
        // creates it, and a null value with no row changes nothing but still goes through update.
        if (row != null && value == null) {
            config.deleteRow(row);
        } else if (value != null) {
            if (row == null) {
                row = new Row("GlobalConfig");
                row.set("CATEGORY", category);
                row.set("PARAMETER", parameter);
                config.addRow(row);
            }
            row.set("PARAMVALUE", value);
        }
        // Inside a DataAccessUtil transaction this waits for commit, and nothing here touches the
        // GlobalConfig cache.
        DataAccessUtil.getInstance().update(config);
    }
}
