/*
 * Runs CleanupUtil.executeCleanupAction on a DataStore seeded with rows dated 400 days ago (OLD)
 * or 1 day ago (NEW), then lists the ids left in each table. Retention limits and on/off switches
 * are loaded as GlobalConfig and StabilityGlobalConfig rows by seed. A temporary sd.home holds an
 * archived notification file and script output folders. The licence and sd.home are process-wide,
 * so every test puts them back afterwards.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataStore;
import com.calvodex.license.LicenseAPI;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CleanupUtilTest {

    /**
     * 86,400,000 ms. It is a long so that 400 * DAY, 34,560,000,000 ms, does not overflow int when
     * DATA is built.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Fixed once at class load, so every OLD and NEW date and every later offset share one
     * reference time.
     */
    private static final long NOW = System.currentTimeMillis();

    // Old rows (400 days) and new rows (1 day); requests 100, 200 closed (status 4) long ago in helpdesks 1 and 2, 101 closed lately, 102 open.
    private static final String DATA = """
        {HelpDesk: [{HELPDESKID: 2, NAME: 'HR'}],
         WorkOrder: [{WORKORDERID: 100, HELPDESKID: 1, COMPLETEDTIME: OLD}, {WORKORDERID: 101, HELPDESKID: 1, COMPLETEDTIME: NEW},
           {WORKORDERID: 102, HELPDESKID: 1}, {WORKORDERID: 200, HELPDESKID: 2, COMPLETEDTIME: OLD},
           {WORKORDERID: 300, ISPARENT: false}, {WORKORDERID: 301, ISPARENT: false}],
         WorkOrderStates: [{WORKORDERID: 100, STATUSID: 4}, {WORKORDERID: 101, STATUSID: 4}, {WORKORDERID: 102, STATUSID: 1}, {WORKORDERID: 200, STATUSID: 4}],
         RecentItems: [{ITEMID: 1, DATE: OLD}, {ITEMID: 2, DATE: NEW}],
         AaaAccSession: [{SESSION_ID: 1, OPENTIME: OLD}, {SESSION_ID: 2, OPENTIME: NEW}],
         ErrorLog: [{ERRORLOGID: 1, TYPE: 'Info', OCCURREDTIME: OLD}, {ERRORLOGID: 2, TYPE: 'Info', OCCURREDTIME: NEW}, {ERRORLOGID: 3, TYPE: 'Error', OCCURREDTIME: OLD}],
         ErrorLogAttachment: [{ATTACHMENTID: 1, ERRORLOGID: 1}, {ATTACHMENTID: 2, ERRORLOGID: 2}],
         AuditRecord: [{AUDITID: 1}],
         Schedule: [{SCHEDULE_ID: 1}, {SCHEDULE_ID: 2}, {SCHEDULE_ID: 3}],
         Task_Input: [{INSTANCE_ID: 1, SCHEDULE_ID: 1}, {INSTANCE_ID: 2, SCHEDULE_ID: 2, SCHEDULE_TIME: NEW}, {INSTANCE_ID: 3, SCHEDULE_ID: 3}],
         Custom_Schedule_Mapping: [{SCHEDULE_ID: 3}],
         RequestNotification: [{NOTIFICATIONID: 1, SENDERID: 1}, {NOTIFICATIONID: 2, SENDERID: 1}, {NOTIFICATIONID: 3, SENDERID: 1}],
         Notify_WorkOrder: [{NOTIFICATIONID: 1, WORKORDERID: 100}, {NOTIFICATIONID: 2, WORKORDERID: 101}, {NOTIFICATIONID: 3, WORKORDERID: 200}],
         Arc_WorkOrder: [{WORKORDERID: 400, STATUSNAME: 'Closed', COMPLETEDTIME: OLD}],
         Arc_Notification: [{NOTIFICATIONID: 5, SENDERID: 1}], Arc_Notify_WorkOrder: [{NOTIFICATIONID: 5, WORKORDERID: 400}],
         WorkOrderDeleteHistory: [{WORKORDERID: 300, DELETEDDATE: OLD}, {WORKORDERID: 301, DELETEDDATE: NEW}],
         ChangeDetails: [{CHANGEID: 1, DELETEDTIME: OLD}, {CHANGEID: 2, DELETEDTIME: NEW}, {CHANGEID: 3}],
         ReleaseDetails: [{RELEASEID: 1, DELETEDTIME: OLD}, {RELEASEID: 2, DELETEDTIME: NEW}, {RELEASEID: 3}],
         CustomModuleDefinition: [{ENTITY_ID: 301, NAME: 'cm_laptops'}],
         CustomModuleInstance: [{INSTANCE_ID: 1, ENTITY_ID: 301, DELETED_TIME: OLD}, {INSTANCE_ID: 2, ENTITY_ID: 301, DELETED_TIME: NEW}],
         DynamicNotifications: [{DYNAMICNOTIFICATIONID: 1, NOTIFY_TIME: OLD}, {DYNAMICNOTIFICATIONID: 2, NOTIFY_TIME: NEW}],
         RequestSLAEscalations: [{ID: 1, ITEMID: 100, ESCALATIONTIME: OLD}, {ID: 2, ITEMID: 101, ESCALATIONTIME: NEW}, {ID: 3, ITEMID: 102, ESCALATIONTIME: OLD}]}
        """.replace("OLD", String.valueOf(NOW - 400 * DAY)).replace("NEW", String.valueOf(NOW - DAY));

    /**
     * Read when each test instance is created, before the test changes sd.home, so restore can put
     * back the earlier value.
     */
    private final String home = System.getProperty("sd.home");

    @AfterEach
    void restore() {
        LicenseAPI.setForTest(null, false, false, false);
        // setProperty rejects null, so a property that was unset before the test is cleared
        // instead.
        if (home == null) {
            System.clearProperty("sd.home");
        } else {
            System.setProperty("sd.home", home);
        }
    }

    /**
     * Reloads DATA into an empty store, then adds the cleanup settings. The error log limit is
     * fixed at 30 days and MonthCriteria at 1. The booleans are written as the text true or false.
     */
    private static void seed(String riLimit, String sessionLimit, boolean audit, boolean closedNotifications) {
        DataStore.reset();
        DataStore.load(new JSONObject(DATA));
        DataStore.load(new JSONObject(("{GlobalConfig: [{CATEGORY: 'CLEANUP_TASK', PARAMETER: 'CLEANUP_RI_LIMIT', PARAMVALUE: '%s'},"
                + " {CATEGORY: 'CLEANUP_TASK', PARAMETER: 'CLEANUP_ACC_SESSION_LIMIT', PARAMVALUE: '%s'},"
                + " {CATEGORY: 'CLEANUP_TASK', PARAMETER: 'CLEANUP_ERROR_LOG_LIMIT', PARAMVALUE: '30'},"
                + " {CATEGORY: 'CLEANUP_TASK', PARAMETER: 'CAN_CLEANUP_AUDIT_RECORD', PARAMVALUE: '%s'}],"
                + " StabilityGlobalConfig: [{CATEGORY: 'CleanClosedWOSystemNotification', PARAMETER: 'ISENABLED', PARAMVALUE: '%s'},"
                + " {CATEGORY: 'CleanClosedWOSystemNotification', PARAMETER: 'MonthCriteria', PARAMVALUE: '1'}]}")
                .formatted(riLimit, sessionLimit, audit, closedNotifications)));
    }

    /**
     * Sorts the ids ascending, so the assertions do not depend on the store's row order. A table
     * with no rows gives an empty list.
     */
    private static List<Long> ids(String table, String column) {
        List<Long> ids = new ArrayList<>();
        DataStore.get(table, null).getRows(table).forEachRemaining(row -> ids.add(row.getLong(column)));
        ids.sort(null);
        return ids;
    }

    @Test
    void cleanupRemovesTheOldRowsOfEveryEnabledModule(@TempDir Path dir) throws Exception {
        // Turns on every cleanup module with 30-day limits and sets the licence's last flag.
        seed("30", "30", true, true);
        LicenseAPI.setForTest(null, false, false, true);
        System.setProperty("sd.home", dir.toString());
        // The description file of archived notification 5 must be deleted along with its
        // Arc_Notification row.
        Path descFile = Files.createDirectories(dir.resolve("archive/arcNotification/0")).resolve("5.html");
        Files.writeString(descFile, "old");
        Path output = dir.resolve("integration/custom_scripts/output");
        // Output folders are named by date in dd-MM-yyyy form. Today's folder must survive, while
        // the 01-01-2000 folder is removed.
        Path today = Files.createDirectories(output.resolve(new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date())));
        Path stale = Files.createDirectories(output.resolve("01-01-2000"));

        CleanupUtil.getInstance().executeCleanupAction();

        assertEquals(List.of(2L), ids("RecentItems", "ITEMID"));
        assertEquals(List.of(2L), ids("AaaAccSession", "SESSION_ID"));
        // Only old Info entries go, so error 3 stays although it is old. Attachment 1 goes with
        // its log entry 1.
        assertEquals(List.of(2L, 3L), ids("ErrorLog", "ERRORLOGID"));
        assertEquals(List.of(2L), ids("ErrorLogAttachment", "ATTACHMENTID"));
        assertEquals(List.of(), ids("AuditRecord", "AUDITID"));
        // Schedule 1 goes. Schedule 2 keeps a recent SCHEDULE_TIME and 3 has a
        // Custom_Schedule_Mapping row, so both stay.
        assertEquals(List.of(2L, 3L), ids("Schedule", "SCHEDULE_ID"));
        // Notifications 1 and 3 belong to requests 100 and 200, which were closed 400 days ago,
        // well past MonthCriteria 1. Notification 2 belongs to request 101, which was closed
        // yesterday.
        assertEquals(List.of(2L), ids("RequestNotification", "NOTIFICATIONID"));
        assertEquals(List.of(), ids("Arc_Notification", "NOTIFICATIONID"));
        assertFalse(Files.exists(descFile));
        // Only request 300 is removed, through its old WorkOrderDeleteHistory row. Closed and open
        // requests stay.
        assertEquals(List.of(100L, 101L, 102L, 200L, 301L), ids("WorkOrder", "WORKORDERID"));
        assertEquals(List.of(301L), ids("WorkOrderDeleteHistory", "WORKORDERID"));
        // Changes and releases without a deleted time stay, whatever their age.
        assertEquals(List.of(2L, 3L), ids("ChangeDetails", "CHANGEID"));
        assertEquals(List.of(2L, 3L), ids("ReleaseDetails", "RELEASEID"));
        assertEquals(List.of(2L), ids("CustomModuleInstance", "INSTANCE_ID"));
        assertEquals(List.of(2L), ids("DynamicNotifications", "DYNAMICNOTIFICATIONID"));
        // Escalation 1 of closed request 100 goes. Escalation 3 is equally old but stays, because
        // request 102 is open.
        assertEquals(List.of(2L, 3L), ids("RequestSLAEscalations", "ID"));
        assertTrue(Files.exists(today));
        assertFalse(Files.exists(stale));
    }

    @Test
    void modulesTurnedOffAndUnlicensedHelpdesksKeepTheirRows() throws Exception {
        // A recent items limit of -1 and both switches off leave those tables whole, while the
        // 30-day session limit still prunes session 1.
        seed("-1", "30", false, false);

        CleanupUtil.getInstance().executeCleanupAction();

        assertEquals(List.of(1L, 2L), ids("RecentItems", "ITEMID"));
        assertEquals(List.of(1L), ids("AuditRecord", "AUDITID"));
        assertEquals(List.of(1L, 2L, 3L), ids("Schedule", "SCHEDULE_ID"));
        assertEquals(List.of(1L, 2L, 3L), ids("RequestNotification", "NOTIFICATIONID"));
        assertEquals(List.of(1L, 2L, 3L), ids("RequestSLAEscalations", "ID"));
        assertEquals(List.of(2L), ids("AaaAccSession", "SESSION_ID"));
    }

    @Test
    void dayLimitsAreClampedToTheirBounds() throws Exception {
        // Shows that limits are clamped. RecentItems item 3, 70 days old, is removed even though
        // the limit is 90, so that limit is lowered below 70. Session 3, 5 days old, survives the
        // 3-day limit while session 4, 10 days old, goes, so that limit is raised to between 5 and
        // 10.
        seed("90", "3", false, false);
        DataStore.load(new JSONObject("{RecentItems: [{ITEMID: 3, DATE: %d}], AaaAccSession: [{SESSION_ID: 3, OPENTIME: %d}, {SESSION_ID: 4, OPENTIME: %d}]}"
                .formatted(NOW - 70 * DAY, NOW - 5 * DAY, NOW - 10 * DAY)));

        CleanupUtil.getInstance().executeCleanupAction();

        assertEquals(List.of(2L), ids("RecentItems", "ITEMID"));
        assertEquals(List.of(2L, 3L), ids("AaaAccSession", "SESSION_ID"));
    }
}
