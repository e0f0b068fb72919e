/*
 * Supplies the variable list from which ChangeManagementUtil.getReplacedString fills change
 * notification texts.
 */
package com.adventnet.servicedesk.helpdesk.util;

import java.util.ArrayList;
import java.util.Arrays;

/** The variables of notification templates. */
public class NotificationUtil {

    private static final NotificationUtil INSTANCE = new NotificationUtil();

    public static NotificationUtil getInstance() {
        return INSTANCE;
    }

    /** The variables of a change notification: {variable, table, column} of the change's data object (CMSubmission.getChangeDO), or {variable} given by the sender. */
    public ArrayList getReplaceListForChange() {
        // Every call builds new arrays and a new list, so a caller may add or change entries
        // without affecting other calls.
        return new ArrayList<>(Arrays.asList(new String[] {"$ChangeId", "ChangeDetails", "CHANGEID"}, new String[] {"$Title", "ChangeDetails", "TITLE"},
                new String[] {"$Description", "ChangeDetails", "DESCRIPTION"}, new String[] {"$Stage", "ChangeStageDefinition", "NAME"},
                new String[] {"$Status", "ChangeStatusDefinition", "NAME"}, new String[] {"$Requester", "AaaUser", "FIRST_NAME"},
                new String[] {"$Comments"}, new String[] {"$User"}));
    }
}
