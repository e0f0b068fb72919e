/*
 * Reads a user's LOCALE and DATEFORMAT from that user's UserSettings row. Either one falls back to
 * the JVM default locale or to a fixed pattern when the user, the row or the value is absent. It
 * also hands out the shared task scheduler and builds task class names, all through one eager
 * instance.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataStore;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;

import java.util.Locale;

/**
 * The data access of DataAccessUtil plus the user's own settings: the UserSettings row
 * (USERID, LOCALE as "en_US", DATEFORMAT as a SimpleDateFormat pattern) or the defaults, and the
 * task engine that runs the service desk's tasks (classes of TASK_PACKAGE).
 */
public class ResourcesUtil extends DataAccessUtil {

    /**
     * Returned by getUserDateFormat whenever no DATEFORMAT value is found, including for a null
     * user.
     */
    private static final String DEFAULT_DATE_FORMAT = "MMM d, yyyy hh:mm a";
    private static final String TASK_PACKAGE = "com.adventnet.servicedesk.tasks";
    private static final ResourcesUtil INSTANCE = new ResourcesUtil();

    public static ResourcesUtil getInstance() {
        return INSTANCE;
    }

    /**
     * A null userId skips the query. No row, or a null column, gives null, and both callers map
     * that to their own default.
     */
    private static String setting(Long userId, String column) {
        Row row = userId == null ? null
                : DataStore.get("UserSettings", new Criteria(Column.getColumn("UserSettings", "USERID"), userId, QueryConstants.EQUAL)).getFirstRow("UserSettings");
        return row == null ? null : row.getString(column);
    }

    public Locale getLocale(Long userId) {
        String locale = setting(userId, "LOCALE");
        // The stored form uses an underscore, so "en_US" becomes the tag "en-US" before
        // forLanguageTag parses it.
        return locale == null ? Locale.getDefault() : Locale.forLanguageTag(locale.replace('_', '-'));
    }

    public String getUserDateFormat(Long userId) {
        String format = setting(userId, "DATEFORMAT");
        return format == null ? DEFAULT_DATE_FORMAT : format;
    }

    public Scheduler getTaskEngine() {
        return Scheduler.getInstance();
    }

    /** The class of the named task. */
    public String getTaskClassName(String taskName) {
        // The name is only prefixed and never checked, so "X" gives
        // "com.adventnet.servicedesk.tasks.X".
        return TASK_PACKAGE + "." + taskName;
    }
}
