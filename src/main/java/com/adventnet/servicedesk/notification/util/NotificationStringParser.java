/*
 * Supplies notification templates and fills them in. The subject and content getters share one
 * lookup of the NotificationTemplate row, and the enabled check reads NotificationRules.
 * getNotificationString replaces each placeholder with a value from the given data object.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The texts of notifications: the subject and content of each notification type come from the
 * NotificationTemplate table (NOTIFYTYPE, SUBJECT, CONTENT), whether a notification is sent from
 * the NotificationRules table (RULENAME, ISENABLED). A text names its values as ${Table.COLUMN},
 * filled from the first row of that table in the notification's data.
 */
public class NotificationStringParser {

    /**
     * Groups 1 and 2 capture the table and the column, word characters only; e.g.
     * ${WorkOrder.TITLE} matches, while ${Work Order.TITLE} is left in the text unchanged.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)\\.(\\w+)\\}");
    private static final NotificationStringParser INSTANCE = new NotificationStringParser();

    public static NotificationStringParser getInstance() {
        return INSTANCE;
    }

    public String getSubjectConfiguration(String notifyType) throws Exception {
        return template(notifyType, "SUBJECT");
    }

    public String getContentConfiguration(String notifyType) throws Exception {
        return template(notifyType, "CONTENT");
    }

    private static String template(String notifyType, String column) throws Exception {
        Row row = DataAccessUtil.getInstance().getRow("NotificationTemplate", "NOTIFYTYPE", notifyType);
        // A missing template gives null, which getNotificationString then returns as null.
        return row == null ? null : row.getString(column);
    }

    /** Whether the rule is switched on; an unknown rule is off. */
    public boolean isNotificationEnabled(String ruleName) throws Exception {
        Row row = DataAccessUtil.getInstance().getRow("NotificationRules", "RULENAME", ruleName);
        // Boolean.parseBoolean counts only "true", ignoring case, as on; any other value or a null
        // ISENABLED is off.
        return row != null && Boolean.parseBoolean(row.getString("ISENABLED"));
    }

    /** The text with each placeholder replaced by its value; a value missing from the data gives "". */
    public String getNotificationString(DataObject data, String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            Object value = data.getFirstValue(matcher.group(1), matcher.group(2));
            // quoteReplacement keeps $ and \ in values literal; without it, a value like "Cost $5"
            // would be read as a group reference and would throw.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : String.valueOf(value)));
        }
        return matcher.appendTail(result).toString();
    }
}
