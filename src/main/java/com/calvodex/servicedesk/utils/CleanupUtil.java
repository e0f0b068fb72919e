/*
 * Runs a periodic cleanup pass that deletes aged or trashed data. It covers recent items, account
 * sessions, error logs, task reminder schedules, audit records, system notifications of closed
 * requests, trashed requests, changes, releases and custom module records, old script output
 * folders, dynamic notifications and request SLA escalations. executeCleanupAction is the entry
 * point. For each Module constant it runs isModuleEnabled, then getCleanupCriteria, then one
 * criteria-based delete in handleModuleCleanup, and after that it calls the standalone cleanups in
 * a fixed order. Per-portal work switches the helpdesk held in MDHThreadLocal and restores the
 * caller's helpdesk afterwards. Retention limits come from global and stability config values,
 * some of them clamped to fixed ranges.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.archive.util.SDArchiveUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CleanupUtil {

    /**
     * Used for plain log lines. Messages that should also reach the system log go through
     * logMessage instead.
     */
    private static Logger logger = Logger.getLogger(CleanupUtil.class.getName());
    /**
     * Lazily created shared instance. It holds no per-run state apart from the fixed
     * portalBasedModules list.
     */
    private static CleanupUtil cleanupUtil = null;

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized CleanupUtil getInstance() throws Exception {
        if (cleanupUtil == null) {
            cleanupUtil = new CleanupUtil();
        }
        return cleanupUtil;
    }

    /**
     * Each constant is one table-level cleanup. Its order here is the order in which
     * executeCleanupAction runs them.
     */
    enum Module {
        RECENT_ITEMS, ERROR_LOG, TASK_REMINDER_SCHEDULE_ENTRIES, ACC_SESSION, AUDIT_RECORDS, CLOSED_WO_NOTIF, CLOSED_ARC_WO_NOTIF
    }

    /**
     * These modules are cleaned once per helpdesk, with the thread-local helpdesk switched to each
     * one in turn. All other modules run once in the caller's current helpdesk context.
     */
    private List<Module> portalBasedModules = Arrays.asList(new Module[] { Module.CLOSED_WO_NOTIF, Module.CLOSED_ARC_WO_NOTIF });

    /**
     * Every private step called here catches its own exceptions. A failure in one module or step
     * is logged and the later steps still run.
     */
    public void executeCleanupAction() {
        for (Module module : Module.values()) {
            if (portalBasedModules.contains(module)) {
                handleHelpdeskSpecificModuleCleanup(module);
            } else {
                handleModuleCleanup(module);
            }
        }
        cleanTrashWorkOrders();
        ReleaseUtil.getInstance().cleanTrashedReleases();
        cleanTrashedChanges();
        cleanTrashedCMRecords();
        delScriptExecutorOutputFiles();
        cleanDynamicNotificationEntries();
        deleteOldRequestSlaEscalations();
    }

    /**
     * Remembers the caller's helpdesk before the loop. Each pass loads one helpdesk's details so
     * that the criteria and the delete act in that portal. The final load puts the thread back to
     * where it started.
     */
    private void handleHelpdeskSpecificModuleCleanup(Module module) {
        Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        for (Long helpdeskId : MDHSettings.getInstance().getHelpdeskDetails().keySet()) {
            logMessage(module.name(), "Going to cleanup " + module + " for the portal :: " + helpdeskId);
            MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
            handleModuleCleanup(module);
        }
        MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
    }

    /**
     * Writes the message both to the Java log and to the system log under the CLEANUP category. A
     * failure to write the system log is only printed, so logging can never abort a cleanup step.
     */
    private void logMessage(String module, String message) {
        logger.log(Level.INFO, message);
        try {
            ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", module, message, "", 2, 4);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The day-limit modules count as enabled when their clamped limit is zero or more, so a
     * negative config value turns them off. TASK_REMINDER_SCHEDULE_ENTRIES and AUDIT_RECORDS share
     * the single CAN_CLEANUP_AUDIT_RECORD flag. The two notification modules share the stability
     * flag.
     */
    private boolean isModuleEnabled(Module module) throws Exception {
        switch (module) {
            case RECENT_ITEMS:
            case ACC_SESSION:
            case ERROR_LOG: {
                return getCleanUpLimitFromDB(module) >= 0;
            }
            case TASK_REMINDER_SCHEDULE_ENTRIES:
            case AUDIT_RECORDS: {
                return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("CAN_CLEANUP_AUDIT_RECORD", "CLEANUP_TASK"));
            }
            case CLOSED_WO_NOTIF:
            case CLOSED_ARC_WO_NOTIF: {
                return "true".equalsIgnoreCase(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("ISENABLED", "CleanClosedWOSystemNotification"));
            }
            default:
                throw new EnumConstantNotPresentException(Module.class, module.name());
        }
    }

    /**
     * Builds the criteria that handleModuleCleanup passes to one delete call. The subquery cases
     * return an IN criteria over a DerivedColumn, so the rows to delete are chosen inside the
     * database.
     */
    private Criteria getCleanupCriteria(Module module) throws Exception {
        switch (module) {
            case RECENT_ITEMS: {
                return new Criteria(Column.getColumn("RecentItems", "DATE"), DateTime.getMillisBeforeDays(getCleanUpLimitFromDB(module)), QueryConstants.LESS_THAN);
            }
            case ACC_SESSION: {
                return new Criteria(Column.getColumn("AaaAccSession", "OPENTIME"), DateTime.getMillisBeforeDays(getCleanUpLimitFromDB(module)), QueryConstants.LESS_THAN);
            }
            case ERROR_LOG: {
                // Keeps rows of TYPE "Error". Only other entry types older than the limit are
                // removed.
                Criteria occurredTimeCriteria = new Criteria(Column.getColumn("ErrorLog", "OCCURREDTIME"), DateTime.getMillisBeforeDays(getCleanUpLimitFromDB(module)), QueryConstants.LESS_THAN);
                Criteria typeCriteria = new Criteria(Column.getColumn("ErrorLog", "TYPE"), "Error", QueryConstants.NOT_EQUAL);
                return occurredTimeCriteria.and(typeCriteria);
            }
            case TASK_REMINDER_SCHEDULE_ENTRIES: {
		// The subquery picks Task_Input schedules with no SCHEDULE_TIME, left-joined to
		// TaskDetailsReminder. Schedule rows whose SCHEDULE_ID appears in it are the ones deleted.
		SelectQuery innerQuery = new SelectQueryImpl(Table.getTable("Task_Input"));
		Join taskReminderJoin = new Join("Task_Input", "TaskDetailsReminder", new String[]{"INSTANCE_ID"}, new String[]{"INSTANCE_ID"}, QueryConstants.LEFT_JOIN);
		Criteria nullCriteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_TIME"), null, QueryConstants.EQUAL);
		// Schedule ids mapped as custom schedules in any helpdesk are excluded. The NOT IN is only
		// added when that list is non-empty, so an empty list imposes no extra condition.
		ArrayList customSchedulesList = getCustomSchedulesList();
		if (customSchedulesList.size() > 0) {
		    Criteria crit = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), customSchedulesList.toArray(), QueryConstants.NOT_IN);
		    nullCriteria = nullCriteria.and(crit);
		}
		innerQuery.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_ID"));
		innerQuery.addJoin(taskReminderJoin);
		innerQuery.setCriteria(nullCriteria);
		return (new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), new DerivedColumn("ScheduleId2", innerQuery), QueryConstants.IN));
	    }
            case AUDIT_RECORDS: {
                // AUDITID is compared with NOT_EQUAL null, so the criteria covers every audit
                // record that has an id rather than an age window.
                return new Criteria(Column.getColumn("AuditRecord", "AUDITID"), null, QueryConstants.NOT_EQUAL);
            }
            case CLOSED_WO_NOTIF:
            case CLOSED_ARC_WO_NOTIF: {
                // The month count is turned into days at 30 per month. For example, 6 months gives
                // a cutoff of getMillisBeforeDays(180).
                int months = Integer.parseInt(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("MonthCriteria", "CleanClosedWOSystemNotification"));
                long criteriaTime = DateTime.getMillisBeforeDays(months * 30);
                SelectQuery selectQuery;
                Join notifyWoJoin;
                Join workorderJoin;
                Join workorderStatesJoin = null;
                Criteria criteria;
                // The live case joins RequestNotification through Notify_WorkOrder to WorkOrder
                // and WorkOrderStates and matches the Closed status id. It keeps only
                // notifications sent by the system user for requests completed before the cutoff.
                if (Module.CLOSED_WO_NOTIF.equals(module)) {
                    selectQuery = new SelectQueryImpl(Table.getTable("RequestNotification"));
                    selectQuery.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONID"));
                    notifyWoJoin = new Join("RequestNotification", "Notify_WorkOrder", new String[] { "NOTIFICATIONID" }, new String[] { "NOTIFICATIONID" }, QueryConstants.LEFT_JOIN);
                    workorderJoin = new Join("Notify_WorkOrder", "WorkOrder", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, QueryConstants.LEFT_JOIN);
                    workorderStatesJoin = new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, QueryConstants.LEFT_JOIN);
                    criteria = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), HdServiceDeskUtil.getInstance().getStatusID("Closed"), QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(Column.getColumn("RequestNotification", "SENDERID"), HdServiceDeskUtil.getInstance().getSystemUser(), QueryConstants.EQUAL));
                    criteria = criteria.and(new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"), Long.valueOf(criteriaTime), QueryConstants.LESS_THAN));
                } else {
                    // The archive tables carry the status as a name, so the Closed status id is
                    // turned into its name with SDUtil.getStatusName before the comparison.
                    selectQuery = new SelectQueryImpl(Table.getTable("Arc_Notification"));
                    selectQuery.addSelectColumn(Column.getColumn("Arc_Notification", "NOTIFICATIONID"));
                    notifyWoJoin = new Join("Arc_Notification", "Arc_Notify_WorkOrder", new String[] { "NOTIFICATIONID" }, new String[] { "NOTIFICATIONID" }, QueryConstants.LEFT_JOIN);
                    workorderJoin = new Join("Arc_Notify_WorkOrder", "Arc_WorkOrder", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, QueryConstants.LEFT_JOIN);
                    criteria = new Criteria(Column.getColumn("Arc_WorkOrder", "STATUSNAME"), SDUtil.getStatusName(HdServiceDeskUtil.getInstance().getStatusID("Closed"), "Closed"), QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(Column.getColumn("Arc_Notification", "SENDERID"), HdServiceDeskUtil.getInstance().getSystemUser(), QueryConstants.EQUAL));
                    criteria = criteria.and(new Criteria(Column.getColumn("Arc_WorkOrder", "COMPLETEDTIME"), Long.valueOf(criteriaTime), QueryConstants.LESS_THAN));
                }
                selectQuery.addJoin(notifyWoJoin);
                selectQuery.addJoin(workorderJoin);
                selectQuery.addJoin(workorderStatesJoin);
                selectQuery.setCriteria(criteria);
                // The outer criteria is on the same NOTIFICATIONID column the subquery selects.
                // handleModuleCleanup also reads the subquery back from this criteria's value.
                Column column = Module.CLOSED_WO_NOTIF.equals(module) ? Column.getColumn("RequestNotification", "NOTIFICATIONID") : Column.getColumn("Arc_Notification", "NOTIFICATIONID");
                return new Criteria(column, new DerivedColumn("NotificationId2", selectQuery), QueryConstants.IN);
            }
            default:
                throw new EnumConstantNotPresentException(Module.class, module.name());
        }
    }

    /**
     * Any exception is reduced to a system log entry for this module. The caller then continues
     * with the next module.
     */
    private void handleModuleCleanup(Module module) {
        try {
            if (!isModuleEnabled(module)) {
                logMessage(module.name(), module + " Cleaning is disabled.");
                return;
            }

            logMessage(module.name(), "Process for cleaning " + module + " data started.");
            long startTime = System.currentTimeMillis();
            Criteria deleteCriteria = getCleanupCriteria(module);
            logger.log(Level.INFO, "Criteria for cleaning " + module + " is " + deleteCriteria);
            // Error log attachments are deleted with the same criteria before the ErrorLog rows,
            // while those rows can still be matched.
            if (Module.ERROR_LOG.equals(module)) {
                logMessage(module.name(), "ErrorLog data cleared. Going to Clean ErrorLogAttachment data");
                ErrorLogUtil.getInstance().deleteErrorLogAttachments(deleteCriteria);
                logMessage(module.name(), "Successfully Cleaned ErrorLogAttachment data");
            } else if (Module.CLOSED_ARC_WO_NOTIF.equals(module)) {
                clearArchiveNotificationDescFile(((DerivedColumn) deleteCriteria.getValue()).getSubQuery());
            }
            DataAccessUtil.getInstance().delete(deleteCriteria);
            logMessage(module.name(), module + " data cleaned successfully in " + (System.currentTimeMillis() - startTime) + " ms");
        } catch (Exception ex) {
            logMessage(module.name(), "Exception occurred while cleaning " + module + " data.");
        }
    }

    /**
     * Reads the retention in days for the three day-limit modules; any other module throws. A
     * non-numeric config value makes parseInt throw, and handleModuleCleanup then logs that the
     * module failed.
     */
    private int getCleanUpLimitFromDB(Module module) throws Exception {
        switch (module) {
            case RECENT_ITEMS: {
                // Caps the value at 60 days. For example, 90 becomes 60, while negative values
                // pass through and mark the module as disabled.
                int timeLimitInDays = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("CLEANUP_RI_LIMIT", "CLEANUP_TASK"));
                return Math.min(timeLimitInDays, 60);
            }
            case ACC_SESSION: {
                int timeLimitInDays = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("CLEANUP_ACC_SESSION_LIMIT", "CLEANUP_TASK"));
                // Positive values are clamped into 7..365 days, so 3 becomes 7 and 400 becomes
                // 365. Zero and negative values are returned unchanged, so -1 disables the module.
                return timeLimitInDays > 0 ? Math.max(7, Math.min(timeLimitInDays, 365)) : timeLimitInDays;
            }
            case ERROR_LOG: {
                int timeLimitInDays = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("CLEANUP_ERROR_LOG_LIMIT", "CLEANUP_TASK"));
                // Caps the value at 365 days and has no lower bound. A negative value passes
                // through and disables the module.
                return Math.min(timeLimitInDays, 365);
            }
            default:
                throw new UnsupportedOperationException(module.name());
        }
    }

    /**
     * Runs the closed archived notification subquery and deletes the matching description files,
     * which sit under the root directory at archive/arcNotification/<folder from
     * getDescFolder>/<id>.html.
     */
    private void clearArchiveNotificationDescFile(SelectQuery selectQuery) throws Exception {
        String rootDir = SDDataManager.getInstance().getRootDir() + "archive" + File.separator + "arcNotification";
        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
        if (!dataObject.isEmpty()) {
            Iterator iter = dataObject.getRows("Arc_Notification");
            while (iter.hasNext()) {
                Long id = (Long) ((Row) iter.next()).get("NOTIFICATIONID");
                // A failure on one file is only logged, and the loop moves on to the remaining
                // notification ids.
                try {
                    String subDir = SDArchiveUtil.getInstance().getDescFolder(id);
                    Files.deleteIfExists(Paths.get(rootDir + File.separator + subDir + File.separator + id + ".html"));
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception occurred while deleting system generated notification description html file :  Id - {0} .....{1}", new Object[] { id, e });
                }
            }
        }
    }
  
    /**
     * Collects the ids of requests whose delete-history DELETEDDATE is at or before the configured
     * trash retention. It then removes them all in one deleteWorkOrders call.
     */
    private void cleanTrashWorkOrders() {
        List<Long> woIDs = new ArrayList<>();
        try {
            Criteria trashCriteria = new Criteria(Column.getColumn("WORKORDERDELETEHISTORY", "DELETEDDATE"), (DateTime.getMillisBeforeDays(WorkOrderUtil.getInstance().getTimeLimitForDeletingTrashedRequests())), QueryConstants.LESS_EQUAL);
            DataObject trashObject = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY", trashCriteria);
            if (trashObject.containsTable("WORKORDERDELETEHISTORY")) {
                Iterator trashRows = trashObject.getRows("WORKORDERDELETEHISTORY");
                while (trashRows.hasNext()) {
                    // The id is read through toString and parsed, so it works whatever numeric
                    // type the row holds.
                    woIDs.add(Long.parseLong(((Row) trashRows.next()).get("WORKORDERID").toString()));
                }
                if (woIDs.size() > 0) {
                    WorkOrderAPIUtil.getInstance().deleteWorkOrders(woIDs.toArray(new Long[0]), true);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Trashed changes are kept for a fixed 30 days. Older ones are passed in one batch to
     * deleteChangesForCleanUp.
     */
    private void cleanTrashedChanges() {
        List<Long> changeIds = new ArrayList<>();
        try {
            Criteria trashCriteria = new Criteria(Column.getColumn("ChangeDetails", "DELETEDTIME"), (DateTime.getMillisBeforeDays(30)), QueryConstants.LESS_EQUAL);
            DataObject trashObject = DataAccessUtil.getInstance().get("ChangeDetails", trashCriteria);
            if (trashObject.containsTable("ChangeDetails")) {
                Iterator trashRows = trashObject.getRows("ChangeDetails");
                while (trashRows.hasNext()) {
                    Row row = (Row) trashRows.next();
                    changeIds.add(row.getLong("CHANGEID"));
                }
                if (changeIds.size() > 0) {
                    deleteChangesForCleanUp(changeIds.toArray(new Long[0]));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Groups trashed custom module instances older than 30 days by ENTITY_ID. This gives one bulk
     * delete per custom module, each addressed by that module's entity name.
     */
    private void cleanTrashedCMRecords() {
        try {
            Criteria trashCriteria = new Criteria(Column.getColumn("CustomModuleInstance", "DELETED_TIME"), (DateTime.getMillisBeforeDays(30)), QueryConstants.LESS_EQUAL);
            DataObject trashObject = DataAccessUtil.getInstance().get("CustomModuleInstance", trashCriteria);
            Map<Long, List<Long>> moduleVsInstanceIds = new HashMap<>();
            if (trashObject.containsTable("CustomModuleInstance")) {
                Iterator trashRows = trashObject.getRows("CustomModuleInstance");
                while (trashRows.hasNext()) {
                    Row row = (Row) trashRows.next();
                    Long moduleId = row.getLong("ENTITY_ID");
                    // Creates the list the first time a module id is seen, so every instance id
                    // lands under its own module.
                    if (!moduleVsInstanceIds.containsKey(moduleId)) {
                        moduleVsInstanceIds.put(moduleId, new ArrayList<>());
                    }
                    moduleVsInstanceIds.get(moduleId).add(row.getLong("INSTANCE_ID"));
                }
                if (moduleVsInstanceIds.size() > 0) {
                    Iterator iter = moduleVsInstanceIds.keySet().iterator();
                    while(iter.hasNext()) {
                        Long moduleId = (Long) iter.next();
                        List<Long> instanceIds = moduleVsInstanceIds.get(moduleId);
                        String moduleName = CustomModuleUtil.getEntityName(moduleId);
                        if (!instanceIds.isEmpty()) {
                            SDPAPIUtil.invokeBulkDelete(moduleName, instanceIds.toArray(new Long[instanceIds.size()]), null, null, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, null, Boolean.FALSE);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
     /**
      * Gathers the distinct schedule ids from Custom_Schedule_Mapping across all helpdesks. It
      * switches the thread-local helpdesk id for each query.
      */
     private ArrayList getCustomSchedulesList() throws Exception {
        Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
        ArrayList list = new ArrayList<>();
        try {
            Map helpdeskMap = MDHSettings.getInstance().getHelpdeskDetails();
            Iterator itr = helpdeskMap.keySet().iterator();
            while (itr.hasNext()) {
                Long helpdeskID = (Long) itr.next();
                MDHThreadLocal.setHelpdeskId(helpdeskID);
                DataObject customScheduleObj = DataAccessUtil.getInstance().get("Custom_Schedule_Mapping", null);
                Iterator itr1 = customScheduleObj.getRows("Custom_Schedule_Mapping");
                while (itr1.hasNext()) {
                    Row row = (Row) itr1.next();
                    Long scheduleid = row.getLong("SCHEDULE_ID");
                    if (!list.contains(scheduleid)) {
                        list.add(scheduleid);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally { 
            MDHThreadLocal.setHelpdeskId(currentHelpDeskId); 
        }
        return list;
    }    
    
    
   
    /**
     * Keeps the script output folders named for today and the five previous days, and deletes
     * every other subdirectory of integration/custom_scripts/output.
     */
    private void delScriptExecutorOutputFiles() {
        try {
            long startTime = System.currentTimeMillis();
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            Calendar cal = Calendar.getInstance();
            Date date = cal.getTime();
            ArrayList dateList = new ArrayList();
            dateList.add(sdf.format(date));
            
            // Adds five earlier dates, so dateList holds six dd-MM-yyyy names. A folder named with
            // any other text, or with an older date, is deleted.
            for(int i = 1; i < 6; i++){
                cal.add(Calendar.DATE, -1);
                date = cal.getTime();
                dateList.add(sdf.format(date));
            }
            String basePath = SDDataManager.getInstance().getRootDir() + "integration" + File.separator + "custom_scripts";
            String outputPath = basePath+File.separator+"output";
            File folders = new File(outputPath);
            File[] listOfFiles = folders.listFiles();
            
            for (File folderPath : listOfFiles) {
                if (folderPath.isDirectory()) {
                    String folderName = folderPath.getName();
                    if(!dateList.contains(folderName)){
                        FileUtils.deleteDirectory(folderPath);
                    }
                }
            }
            logMessage("Script", "Script executor files deleted successfully in " + (System.currentTimeMillis() - startTime) + " ms");
        } catch (Exception e) {
            e.printStackTrace();
            logMessage("Script", "Exception while deleting the script executor files");
        }
    }
    
    /**
     * Bulk-deletes the changes as the system user and then inspects the per-id response_status
     * entries.
     */
    private void deleteChangesForCleanUp(Long[] changeIds) throws Exception {
        APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete("change", changeIds,null,HdServiceDeskUtil.getInstance().getSystemUser(), true, true, false, null, false);
        JSONObject deletedJson = apiRequest.result.getResultJSON(EntityOperation.GET);
        JSONArray responseArray = deletedJson.getJSONArray("response_status");
        ArrayList<Long> failedToDeleteList = new ArrayList<>();
        if (responseArray.length() > 0) {
            for (int i = 0; i < responseArray.length(); i++) {
                JSONObject responseJson = responseArray.getJSONObject(i);
                if (responseJson != null) {
                    String status = responseJson.optString("status");
                    // Only entries whose status equals "failed", ignoring case, are collected.
                    // Their ids are reported as a warning and in the system log, and nothing is
                    // retried.
                    if (status != null && status.equalsIgnoreCase("failed")) {
                        failedToDeleteList.add(responseJson.getLong("id"));
                    }
                }
            }
        }
        if(failedToDeleteList.size() > 0){
            logger.log(Level.WARNING, "CleanUpSchedule: The following Change Ids failed to delete from Trash: "+failedToDeleteList);
            ServiceDeskUtil.getInstance().populateSystemLog("Change", "", "The following Change Ids failed to delete from Trash: "+failedToDeleteList, "", 3, 3);
        }
    }    
    
    /**
     * Deletes DynamicNotifications rows with NOTIFY_TIME older than 30 days in batches of at most
     * 5000 rows.
     */
    private void cleanDynamicNotificationEntries() {
        logger.log(Level.INFO,"cleanDynamicNotificationEntries starts....");
        try {
            long startTime = System.currentTimeMillis();
            int noOfRows = 5000;
            SelectQuery sql = new SelectQueryImpl(new Table("DynamicNotifications"));
            sql.addSelectColumn(Column.getColumn("DynamicNotifications", "DYNAMICNOTIFICATIONID"));
            sql.addSelectColumn(Column.getColumn("DynamicNotifications", "NOTIFY_TIME"));
            Criteria crit = new Criteria(Column.getColumn("DynamicNotifications","NOTIFY_TIME"), DateTime.getMillisBeforeDays(30), QueryConstants.LESS_THAN);
            sql.setCriteria(crit);
            Range range = new Range(0, noOfRows);
            sql.setRange(range);
            DataObject notifObj = DataAccessUtil.getInstance().get(sql);
            // Each pass deletes the fetched rows and then re-runs the same query from the start of
            // the range, because the rows already removed no longer match. The loop ends when a
            // fetch returns no DynamicNotifications table.
            while (notifObj != null && notifObj.containsTable("DynamicNotifications")) {
                notifObj.deleteRows("DynamicNotifications", null);
                DataAccessUtil.getInstance().update(notifObj);
                range = new Range(0, noOfRows);
                sql.setRange(range);
                notifObj = DataAccessUtil.getInstance().get(sql);
            }
            logMessage("Dynamic Notificaitons", "Dynamic Notifications data cleaned successfully in " + (System.currentTimeMillis() - startTime) + " ms");
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.INFO,"cleanDynamicNotificationEntries ends....");
    }
        /**
         * Removes old SLA escalations of completed requests helpdesk by helpdesk. Each batch is
         * deleted by id, with a one-second pause between batches.
         */
        private void deleteOldRequestSlaEscalations(){
        try{
            logger.log(Level.INFO,"Inside the deleteOldRequestSlaEscalations method");
            // One hour, measured from the start of this method across all helpdesks. When it runs
            // out the method returns, leaving later helpdesks and batches for the next run.
            long maxExecutionTimeMillis = 3600000;
	    long methodStartTimeMillis = System.currentTimeMillis();
	    Calendar calendar = Calendar.getInstance();
	    // SLA escalation retention is given in months and defaults to 12.
	    int duration = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("SLA_DELETION_DURATION","REQUEST_ESCALATION_CLEANUP","12"));
	    // For example, with the default of 12 the cutoff is the current moment moved back twelve
	    // months.
	    calendar.add(Calendar.MONTH, -duration);
	    Long escalationCutoff = calendar.getTimeInMillis();
	    Map<Long, String> helpdeskDetails = MDHSettings.getInstance().getAllHelpdeskNames();
	    for(Long helpdeskId : helpdeskDetails.keySet()){
                // Retired helpdesks and helpdesks whose license has expired are skipped.
                if(!(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(helpdeskId))){
                    ArrayList<Long> completedStatus = getCompletedStatus(helpdeskId);
	            SelectQuery getIdQuery = getSelectQueryForRequestSLAEscalation(escalationCutoff,completedStatus,helpdeskId);
	            while(true){
                        long currentTimeMillis = System.currentTimeMillis();
	                if(currentTimeMillis - methodStartTimeMillis >= maxExecutionTimeMillis){		            
                            return;
	                }
                        // Each pass fetches a batch limited by the query's range and deletes those
                        // ids. The loop repeats until a fetch returns no ids.
                        DataObject reqEscObj = DataAccessUtil.getInstance().get(getIdQuery);
                        ArrayList idArray = new ArrayList();
                        Iterator itr = reqEscObj.get("RequestSLAEscalations", "ID");
                        itr.forEachRemaining(idArray::add);
                        if(idArray.size() > 0){
                            DeleteQueryImpl deleteQuery = new DeleteQueryImpl("RequestSLAEscalations");
                            Criteria deleteCriteria = new Criteria(Column.getColumn("RequestSLAEscalations","ID"),idArray.toArray(),QueryConstants.IN);
                            deleteQuery.setCriteria(deleteCriteria);
                            DeleteUtil.executeDelete(deleteQuery);
                            Thread.sleep(1000);
                        }else{
                            break;
                        }
                    }
                }
            }
         }catch(Exception e){
             logger.log(Level.SEVERE,"Error occurred in deleteOldRequestSlaEscalations",e);
             e.printStackTrace();
        }
    }
    
    /**
     * Selects escalation ids older than the cutoff whose request belongs to the given helpdesk and
     * currently has one of the completed status ids. The inner joins drop escalations that have no
     * matching request state.
     */
    private SelectQuery getSelectQueryForRequestSLAEscalation(Long escalationCutoff, ArrayList<Long> completedStatus,Long helpDeskID){
        SelectQueryImpl getIdQuery = new SelectQueryImpl(Table.getTable("RequestSLAEscalations"));
        getIdQuery.addSelectColumn(new Column("RequestSLAEscalations", "ID"));
        Criteria selectCriteria = new Criteria(Column.getColumn("RequestSLAEscalations", "ESCALATIONTIME"),escalationCutoff,QueryConstants.LESS_THAN);                
        getIdQuery.addJoin(new Join("RequestSLAEscalations","WorkOrderStates",new String[] {"ITEMID"}, new String[] {"WORKORDERID"}, QueryConstants.INNER_JOIN));
        getIdQuery.addJoin(new Join("WorkOrderStates","WorkOrder",new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, QueryConstants.INNER_JOIN));
        selectCriteria = selectCriteria.and(new Criteria(Column.getColumn("WorkOrder", "HELPDESKID"),helpDeskID,QueryConstants.EQUAL)); 
        selectCriteria = selectCriteria.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"),completedStatus.toArray(),QueryConstants.IN));         
        getIdQuery.setCriteria(selectCriteria);
        Range range = new Range(1, 100);
        getIdQuery.setRange(range);
        return getIdQuery;
    }
    /**
     * Returns the status ids of the helpdesk that are neither pending nor stop-clock. These are
     * the statuses the escalation cleanup treats as completed.
     */
    public ArrayList<Long> getCompletedStatus(Long helpdeskId) throws Exception {
        ArrayList<Long> completedStatus = new ArrayList();
        SelectQuery statusSelectQuery = new SelectQueryImpl(Table.getTable("StatusDefinition"));
        statusSelectQuery.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
        Criteria pendingCriteria = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.valueOf(false), QueryConstants.EQUAL);
        Criteria stopTimerCriteria = pendingCriteria.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), Boolean.valueOf(false), QueryConstants.EQUAL));
        Criteria finalCriteria = stopTimerCriteria.and(pendingCriteria.and(new Criteria(Column.getColumn("StatusDefinition", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL)));
        statusSelectQuery.setCriteria(finalCriteria);
        DataObject statusDo = DataAccessUtil.getInstance().get(statusSelectQuery);
        Iterator itr = statusDo.getRows("StatusDefinition");
        while (itr.hasNext()) {
            Row statusRow = (Row) itr.next();
            Long statusId = statusRow.getLong("STATUSID");
            completedStatus.add(statusId);
        }
        return completedStatus;
    }

}
