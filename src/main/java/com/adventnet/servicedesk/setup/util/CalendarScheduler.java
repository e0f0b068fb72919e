/*
 * Switches the stored task inputs of calendar schedules on and off. Both public operations load
 * the matching ScheduleTaskInput rows through one query helper, set flags on every loaded row and
 * save the data object back through DataAccessUtil, so inside a DataAccessUtil transaction the
 * change waits for commit.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/** The task inputs of the calendar's schedules (ScheduleTaskInput: SCHEDULENAME, TEMPLATENAME, ISENABLED, ISCRITICAL). */
public class CalendarScheduler {

    private static final String TABLE = "ScheduleTaskInput";

    /**
     * A null templateName matches the schedule name alone; otherwise schedule and template must
     * both match.
     */
    private static DataObject getTaskInputs(String scheduleName, String templateName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(TABLE, "SCHEDULENAME"), scheduleName, QueryConstants.EQUAL);
        if (templateName != null) {
            criteria = criteria.and(new Criteria(Column.getColumn(TABLE, "TEMPLATENAME"), templateName, QueryConstants.EQUAL));
        }
        return DataAccessUtil.getInstance().get(TABLE, criteria);
    }

    /** Disables every task input of the schedule. */
    public static void disableTaskInputForSchedule(String scheduleName) throws Exception {
        DataObject inputs = getTaskInputs(scheduleName, null);
        // One set call changes the flag on every loaded row of the schedule at once.
        inputs.set(TABLE, "ISENABLED", false);
        DataAccessUtil.getInstance().update(inputs);
    }

    /** Enables the schedule's task input of the template as a critical one, adding it when the schedule has none. */
    public static void enableCriticalTaskInputForSchedule(String scheduleName, String templateName) throws Exception {
        DataObject inputs = getTaskInputs(scheduleName, templateName);
        // containsTable is false when no row exists for this schedule and template, so a new row
        // is added and the flags set below land on it as well.
        if (!inputs.containsTable(TABLE)) {
            Row row = new Row(TABLE);
            row.set("SCHEDULENAME", scheduleName);
            row.set("TEMPLATENAME", templateName);
            inputs.addRow(row);
        }
        // The flags are set after the optional add, so an existing row and a newly added one both
        // end up enabled and critical.
        inputs.set(TABLE, "ISENABLED", true);
        inputs.set(TABLE, "ISCRITICAL", true);
        DataAccessUtil.getInstance().update(inputs);
    }
}
