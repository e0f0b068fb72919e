/*
 * Helpdesk lookups on top of ServiceDeskUtil. It holds cached copies of Queue_Technician and
 * StatusDefinition through cachedTable, and answers status questions from the cached statuses. It
 * also checks a request against the notification filters and trims a notification's recipient
 * list, returning null when GlobalConfig turns the type off on the medium.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DataStore;
import com.adventnet.persistence.Row;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** The help desk's own questions on top of those of ServiceDeskUtil. */
public class HdServiceDeskUtil extends ServiceDeskUtil {

    private static final HdServiceDeskUtil INSTANCE = new HdServiceDeskUtil();

    public static HdServiceDeskUtil getInstance() {
        return INSTANCE;
    }

    /** Every Queue_Technician row (QUEUEID, TECHNICIANID), cached until the table is written. */
    public DataObject getQueueTechnicianCache() {
        return cachedTable("QUEUE_TECHNICIAN_DO", "Queue_Technician");
    }

    /** Whether notification mails go as HTML: GlobalConfig parameter HTML of category Notification. */
    public boolean isHtmlEnabledForNotification() {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("HTML", "Notification", "false"));
    }

    /** False when a NotificationFilter row (COLUMNNAME, FILTERVALUE) matches the request's WorkOrder row: no notification then. */
    public boolean checkNotificationFilter(DataObject workOrder) {
        // The filters are read from DataStore on every call, and the first matching filter ends
        // the loop.
        for (Iterator<Row> filters = DataStore.get("NotificationFilter", null).getRows("NotificationFilter"); filters.hasNext(); ) {
            Row filter = filters.next();
            // Each filter names a WorkOrder column and a value, and the match is an equality test
            // on the request's own WorkOrder row in memory.
            if (workOrder.getRow("WorkOrder", new Criteria(Column.getColumn("WorkOrder", filter.getString("COLUMNNAME")), filter.get("FILTERVALUE"), QueryConstants.EQUAL)) != null) {
                return false;
            }
        }
        return true;
    }

    /** Every request status (StatusDefinition: STATUSID, STATUSNAME, ISPENDING, COLOR), cached until the table is written. */
    public DataObject getStatusDefinitionDO() {
        return cachedTable("STATUSDEFINITION_DO", "StatusDefinition");
    }

    /** Whether the request status is pending (not completed); false for an unknown status. */
    public boolean getIsPending(Long statusId) {
        // Boolean.TRUE.equals turns a null value, from an unknown status or an empty column, into
        // false.
        return Boolean.TRUE.equals(statusValue(statusId, "ISPENDING"));
    }

    /** Whether the request status stops the SLA clock (on hold); false for an unknown status. */
    public boolean getStatusStopClock(Long statusId) {
        return Boolean.TRUE.equals(statusValue(statusId, "STATUSSTOPCLOCK"));
    }

    private Object statusValue(Long statusId, String column) {
        return getStatusDefinitionDO().getValue("StatusDefinition", column,
                new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, QueryConstants.EQUAL));
    }

    /** The id of the request status of that name (any case); null when there is none. */
    public Long getStatusID(String statusName) {
        Object id = getStatusDefinitionDO().getValue("StatusDefinition", "STATUSID",
                new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), statusName, QueryConstants.EQUAL, false));
        // The stored value is cast as is; if two statuses differ only by letter case, the first
        // one found wins.
        return (Long) id;
    }

    /**
     * The addresses (comma separated) a notification of the type goes to on the medium, blanks and repeats left out; null when
     * none is left or the type is off on that medium (GlobalConfig category IntelligentNotification: type -> media it is off on).
     */
    public String checkForIntelligentNotification(String emails, String notifyType, String medium) {
        // A missing setting gives an empty string, which turns off no medium.
        String off = GlobalConfigUtil.getInstance().getGlobalConfigValue(notifyType, "IntelligentNotification", "");
        Set<String> to = new LinkedHashSet<>();
        // Null emails behave like an empty list.
        for (String email : emails == null ? new String[0] : emails.split(",")) {
            if (!email.isBlank()) {
                // Addresses are trimmed before they are added, so repeats that differ only by
                // spaces collapse, and the order of first appearance is kept.
                to.add(email.trim());
            }
        }
        // The medium must match exactly. Example: emails " a@x, b@x,a@x" with off "SMS , Mail"
        // give null for the medium Mail and "a@x,b@x" for the medium Web.
        return to.isEmpty() || Arrays.asList(off.split("\\s*,\\s*")).contains(medium) ? null : String.join(",", to);
    }
}
