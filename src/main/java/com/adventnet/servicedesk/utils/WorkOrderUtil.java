/*
 * Reads a request's personality: its WorkOrder row with the one-to-one states, queue and lifecycle
 * rows. A copy is kept from read time, and getUpdatedData later diffs the edited object against it
 * to build history rows. Around this the code decides which requests a user may open by combining
 * the role restriction with shares. It also moves requests on and off hold while shifting their
 * due times, checks operational hours, rebuilds SLA escalation rows, and maps status and priority
 * ids to names. The only shared state is the single instance and the static copy map.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Requests: WorkOrder (ISPARENT FALSE: in the trash, HASDEPENDENCY), WorkOrderStates (STATUSID,
 * PRIORITYID, OWNERID), the status and priority definitions, and WorkOrderShare (WORKORDERID,
 * USERID: requests shared with a user).
 */
public class WorkOrderUtil {

    private static final WorkOrderUtil INSTANCE = new WorkOrderUtil();
    /** Each personality read (weakly held) to a copy as read. */
    private static final Map<DataObject, DataObject> READ = Collections.synchronizedMap(new WeakHashMap<>());

    public static WorkOrderUtil getInstance() {
        return INSTANCE;
    }

    /** The requests the criteria picks with their one-to-one rows: WorkOrder, WorkOrderStates, WorkOrder_Queue (QUEUEID, ISESCALATED, CREATEDTIME). */
    public DataObject getForWorkOrderPersonality(Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        for (String table : new String[]{"WorkOrderStates", "WorkOrder_Queue"}) {
            // Left joins keep a request that has no states or queue row, with only its WorkOrder
            // columns filled in.
            query.addJoin(new Join("WorkOrder", table, new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, QueryConstants.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.setCriteria(criteria);
        return DataAccessUtil.getInstance().get(query);
    }

    /** The days a request stays in the trash before the nightly cleanup deletes it: GlobalConfig CLEANUP_TASK / TRASH_REQUEST_LIMIT, 30 when not set. */
    public int getTimeLimitForDeletingTrashedRequests() {
        // The stored text is parsed as an int, so "45" gives 45 days and non-numeric text throws
        // NumberFormatException.
        return Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("TRASH_REQUEST_LIMIT", "CLEANUP_TASK", "30"));
    }

    /** The request's personality (getForWorkOrderPersonality) and its WorkOrderToLifecycle row; getUpdatedData tells what changes in it after this read. */
    public DataObject getWorkOrderPersonality(Long woId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL);
        DataObject woDO = getForWorkOrderPersonality(criteria);
        // The lifecycle row is merged into the same object so that getUpdatedData diffs it along
        // with the rest.
        woDO.merge(DataAccessUtil.getInstance().get("WorkOrderToLifecycle", new Criteria(Column.getColumn("WorkOrderToLifecycle", "WORKORDERID"), woId, QueryConstants.EQUAL)));
        // The copy is taken after the merge and before the caller changes anything. Reading the
        // same request again records a separate copy for the new object.
        READ.put(woDO, (DataObject) woDO.clone());
        return woDO;
    }

    public boolean checkUserAccessPersmission(Long woId) throws DataAccessException {
        // Reads the whole personality just to test scope, and that read also records a copy in
        // READ.
        return checkUserAccessPersmission(woId, getWorkOrderPersonality(woId));
    }

    /** Whether the thread's user may open the request: its WorkOrder row is within the user's request scope (getRequestScope). */
    public boolean checkUserAccessPersmission(Long woId, DataObject woDO) throws DataAccessException {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // The scope criteria are tested in memory against the WorkOrder row already read, not by a
        // new query; with no thread user the answer is false.
        return userId != null && woDO != null && woDO.getRow("WorkOrder", getRequestScope(userId)) != null;
    }

    /** Writes the request's added, changed and deleted rows. */
    public void update(DataObject woDO) throws DataAccessException {
        DataAccessUtil.getInstance().update(woDO);
    }

    /**
     * "hold" moves a request in a pending status that runs the clock to the first pending status
     * that stops it (StatusDefinition ISPENDING, STATUSSTOPCLOCK) and notes when (HOLDSTARTTIME);
     * "unhold" moves it back to the first pending status that runs the clock and puts its due
     * times off by the time it was held. False when there is nothing to move.
     */
    public boolean requestHoldOperation(DataObject woDO, String mode, HttpServletRequest request, String source) {
        // Any mode other than hold or unhold makes the method return false with no changes.
        boolean hold = "hold".equalsIgnoreCase(mode);
        Row states = woDO.getFirstRow("WorkOrderStates");
        Long current = states == null ? null : states.getLong("STATUSID");
        HdServiceDeskUtil sdUtil = HdServiceDeskUtil.getInstance();
        // The target is a pending status whose stop-clock flag equals hold: a clock-stopping
        // status for hold, a clock-running one for unhold.
        Criteria target = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), hold, QueryConstants.EQUAL));
        // getValue picks the first matching status; with none, statusId is null and the method
        // returns false.
        Object statusId = sdUtil.getStatusDefinitionDO().getValue("StatusDefinition", "STATUSID", target);
        // The current status must be pending and its clock flag must differ from the target's. So
        // holding a request whose clock is already stopped, or unholding one whose clock runs,
        // returns false.
        if (!hold && !"unhold".equalsIgnoreCase(mode) || statusId == null || !sdUtil.getIsPending(current) || sdUtil.getStatusStopClock(current) == hold) {
            return false;
        }
        long now = System.currentTimeMillis();
        // Read before it is overwritten, because unhold clears it on the next lines.
        Long heldSince = states.getLong("HOLDSTARTTIME");
        states.set("STATUSID", statusId);
        states.set("HOLDSTARTTIME", hold ? now : null);
        Row wo = woDO.getFirstRow("WorkOrder");
        for (String due : new String[]{"DUEBYTIME", "FR_DUETIME"}) {
            if (!hold && heldSince != null && wo.get(due) != null) {
                // Due times move later by the held span. Held at 1,000,000 ms and released at
                // 1,600,000 ms, a DUEBYTIME of 5,000,000 becomes 5,600,000. Null due times stay
                // null.
                wo.set(due, wo.getLong(due) + now - heldSince);
            }
        }
        // Changes exist only in woDO; the caller writes them, for example with update.
        return true;
    }

    /**
     * Whether the time is within the site's operational hours: OperationalHours rows (SITEID,
     * DAYOFWEEK 1 Monday to 7, BEGINTIME and ENDTIME in minutes of the day). No rows: round the clock.
     */
    public boolean checkOperationalTime(long time, Long siteId) throws DataAccessException {
        DataObject hours = DataAccessUtil.getInstance().get("OperationalHours", new Criteria(Column.getColumn("OperationalHours", "SITEID"), siteId, QueryConstants.EQUAL));
        // Uses the server's default time zone.
        LocalDateTime at = LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault());
        // Minutes since midnight, so 13:45 gives 825.
        int minute = at.getHour() * 60 + at.getMinute();
        // Day numbers follow DayOfWeek.getValue. A slot matches when BEGINTIME <= minute <
        // ENDTIME, so 825 falls in 540 to 1080, but a slot ending at 825 does not include it.
        return !hours.containsTable("OperationalHours") || hours.getRow("OperationalHours",
                new Criteria(Column.getColumn("OperationalHours", "DAYOFWEEK"), at.getDayOfWeek().getValue(), QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("OperationalHours", "BEGINTIME"), minute, QueryConstants.LESS_EQUAL))
                        .and(new Criteria(Column.getColumn("OperationalHours", "ENDTIME"), minute, QueryConstants.GREATER_THAN))) != null;
    }

    /**
     * Rebuilds the request's RequestSLAEscalations rows (ITEMID the request) of the kinds asked:
     * one for each SLAEscalation row of the SLA (ESCALATIONTYPE Resolution or Response,
     * ESCALATIONLEVEL, ESCALATEAFTER minutes) at that many minutes past the due time.
     */
    public void populateRequestEscalations(Long woId, Long slaId, Long dueByTime, Long frDueByTime, Long siteId, Boolean isServiceRequest,
            Boolean resolution, Boolean response, boolean fromApi) throws DataAccessException {
        // Resolution is handled before Response. A kind whose flag is null or false keeps its
        // existing rows untouched.
        Map<String, Long> dueTimes = new LinkedHashMap<>();
        if (Boolean.TRUE.equals(resolution)) {
            dueTimes.put("Resolution", dueByTime);
        }
        if (Boolean.TRUE.equals(response)) {
            dueTimes.put("Response", frDueByTime);
        }
        DataObject escalations = DataAccessUtil.getInstance().get("RequestSLAEscalations", new Criteria(Column.getColumn("RequestSLAEscalations", "ITEMID"), woId, QueryConstants.EQUAL));
        for (Map.Entry<String, Long> due : dueTimes.entrySet()) {
            Criteria kind = new Criteria(Column.getColumn("SLAEscalation", "ESCALATIONTYPE"), due.getKey(), QueryConstants.EQUAL);
            // Old rows of the kind are deleted even when its due time is null, so that kind ends
            // up with no escalations.
            escalations.deleteRows("RequestSLAEscalations", new Criteria(Column.getColumn("RequestSLAEscalations", "ESCALATIONTYPE"), due.getKey(), QueryConstants.EQUAL));
            // Only this SLA's levels of the current kind.
            Iterator<Row> levels = DataAccessUtil.getInstance().get("SLAEscalation", kind.and(new Criteria(Column.getColumn("SLAEscalation", "SLAID"), slaId, QueryConstants.EQUAL))).getRows("SLAEscalation");
            while (due.getValue() != null && levels.hasNext()) {
                Row level = levels.next();
                Row row = new Row("RequestSLAEscalations");
                row.set("ITEMID", woId);
                row.set("SLAID", slaId);
                row.set("ESCALATIONTYPE", due.getKey());
                row.set("ESCALATIONLEVEL", level.get("ESCALATIONLEVEL"));
                // ESCALATEAFTER is in minutes: 30 past a due time of 1,000,000 ms gives 2,800,000.
                row.set("ESCALATIONTIME", due.getValue() + level.getLong("ESCALATEAFTER") * 60000);
                escalations.addRow(row);
            }
        }
        // One update writes the deletions and the new rows together.
        DataAccessUtil.getInstance().update(escalations);
    }

    /**
     * Adds to the history a WorkOrderHistoryDiff row (HISTORYID of its WorkOrderHistory row,
     * TABLENAME, COLUMNNAME, PREV_VALUE, CURRENT_VALUE) for each value of the request's
     * personality that changed after getWorkOrderPersonality read it.
     */
    public void getUpdatedData(DataObject woDO, DataObject historyDO) {
        // With no recorded copy, old is the same row as the current one, so no diff is added.
        DataObject before = READ.get(woDO);
        for (String table : new String[]{"WorkOrder", "WorkOrderStates", "WorkOrder_Queue", "WorkOrderToLifecycle"}) {
            Row row = woDO.getFirstRow(table);
            Row old = before == null ? row : before.getFirstRow(table);
            // The union of both rows' columns catches a column present on only one side; a table
            // missing on one side diffs every column against null.
            Set<String> columns = new LinkedHashSet<>(row == null ? List.of() : row.getColumns());
            columns.addAll(old == null ? List.of() : old.getColumns());
            for (String column : columns) {
                Object prev = old == null ? null : old.get(column);
                Object now = row == null ? null : row.get(column);
                // Objects.equals treats two nulls as equal, so empty columns that stayed empty add
                // nothing.
                if (!Objects.equals(prev, now)) {
                    Row diff = new Row("WorkOrderHistoryDiff");
                    // historyDO must already hold its WorkOrderHistory row; every diff takes that
                    // first row's HISTORYID.
                    diff.set("HISTORYID", historyDO.getFirstValue("WorkOrderHistory", "HISTORYID"));
                    diff.set("TABLENAME", table);
                    diff.set("COLUMNNAME", column);
                    diff.set("PREV_VALUE", prev);
                    diff.set("CURRENT_VALUE", now);
                    historyDO.addRow(diff);
                }
            }
        }
    }

    /** Mails the sales representative (given, else the SALESREPID of the request's AccountDefinition) about the request. */
    public void notifySalesRep(Long woId, Long salesRepId, String notifyType) throws Exception {
        if (salesRepId == null) {
            // Two reads: the request's ACCOUNTID, then that account's SALESREPID. With no account
            // or no rep the result stays null and no mail is sent.
            Object accountId = DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL)).getFirstValue("WorkOrder", "ACCOUNTID");
            salesRepId = (Long) DataAccessUtil.getInstance().get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ACCOUNTID"), accountId, QueryConstants.EQUAL)).getFirstValue("AccountDefinition", "SALESREPID");
        }
        if (salesRepId != null) {
            // Only the request id, the recipient and the notify type are passed; the other
            // arguments are null.
            WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woId, salesRepId, notifyType, null);
        }
    }

    /** The request's status id as text; null when the request has no states row (an archived request). */
    public String getWorkOrderStatus(String woId) throws DataAccessException {
        // The text id is passed into the criteria as given.
        Object status = DataAccessUtil.getInstance().get("WorkOrderStates",
                new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL)).getFirstValue("WorkOrderStates", "STATUSID");
        return status == null ? null : status.toString();
    }

    /** True when the request is an active one outside the trash. */
    public boolean checkTrash(Long woId) throws DataAccessException {
        Row row = DataAccessUtil.getInstance().getRow("WorkOrder", "WORKORDERID", woId);
        // A missing request gives false; a null ISPARENT counts as outside the trash.
        return row != null && !Boolean.FALSE.equals(row.get("ISPARENT"));
    }

    public DataObject getWorkOrderDOforID(Long woId) throws DataAccessException {
        // The same read as getWorkOrderPersonality, so it also records a copy for getUpdatedData.
        return getWorkOrderPersonality(woId);
    }

    /** The requests of the list the thread's user may open. */
    public ArrayList<Long> checkUserPermissionForList(List<Long> woIds) throws DataAccessException {
        ArrayList<Long> permitted = new ArrayList<>();
        for (Long woId : woIds) {
            // One personality read and one scope check per id; the input order is kept.
            if (checkUserAccessPersmission(woId)) {
                permitted.add(woId);
            }
        }
        return permitted;
    }

    public Long[] getAsLongArray(List<?> values) {
        Long[] result = new Long[values.size()];
        for (int i = 0; i < result.length; i++) {
            // Each value goes through its text form, so "42" and 42 both give 42; non-numeric text
            // throws NumberFormatException.
            result[i] = Long.valueOf(String.valueOf(values.get(i)));
        }
        return result;
    }

    /** Limits a query on WorkOrder to the requests the user may open (getRequestScope). */
    public void applyRequestScoping(SelectQuery query, Long userId) {
        Criteria scope = getRequestScope(userId);
        // The scope is joined with AND to any existing criteria, so it can only narrow the query.
        query.setCriteria(query.getCriteria() == null ? scope : query.getCriteria().and(scope));
    }

    /** The requests the user may open: those of the request lists' role restriction, and for a non-technician those shared with them. */
    private Criteria getRequestScope(Long userId) {
        Criteria scope = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue", userId);
        // Technicians get only the role restriction; everyone else also gets shared requests,
        // added with OR.
        return ServiceDeskUtil.getInstance().isTechnicianCheck(userId) ? scope : scope.or(getShareRequestCriteria(userId, "WorkOrder"));
    }

    public Criteria getShareRequestCriteria(Long userId, String woAlias) {
        return getShareRequestCriteria(userId, woAlias, false);
    }

    /** The requests (of the WorkOrder alias) shared with the user; skipTrashed leaves out those in the trash. */
    public Criteria getShareRequestCriteria(Long userId, String woAlias, boolean skipTrashed) {
        SelectQuery shared = new SelectQueryImpl(Table.getTable("WorkOrderShare"));
        shared.addSelectColumn(Column.getColumn("WorkOrderShare", "WORKORDERID"));
        shared.setCriteria(new Criteria(Column.getColumn("WorkOrderShare", "USERID"), userId, QueryConstants.EQUAL));
        // A subquery of WorkOrderShare ids for the user feeds the IN, so no join is added to the
        // outer query.
        Criteria criteria = new Criteria(Column.getColumn(woAlias, "WORKORDERID"), new DerivedColumn("WORKORDERID", shared), QueryConstants.IN);
        // Trashed requests have ISPARENT false, so NOT_EQUAL false keeps all the others.
        return skipTrashed ? criteria.and(new Criteria(Column.getColumn(woAlias, "ISPARENT"), Boolean.FALSE, QueryConstants.NOT_EQUAL)) : criteria;
    }

    /** Status id to name (idToName false: name to id) of the statuses the criteria picks (null: all). */
    public Map<String, Object> statusDefinition(Criteria criteria, boolean idToName) throws DataAccessException {
        return definitions("StatusDefinition", "STATUSID", "STATUSNAME", criteria, idToName);
    }

    public Map<String, Object> priorityDefinition(Criteria criteria, boolean idToName) throws DataAccessException {
        return definitions("PriorityDefinition", "PRIORITYID", "PRIORITYNAME", criteria, idToName);
    }

    /**
     * Keys are text, values keep their stored type. In name-to-id mode a repeated name keeps its
     * first position but holds the last id read.
     */
    private Map<String, Object> definitions(String table, String idColumn, String nameColumn, Criteria criteria, boolean idToName) throws DataAccessException {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<Row> it = DataAccessUtil.getInstance().get(table, criteria).getRows(table); it.hasNext();) {
            Row row = it.next();
            // A status 2 named "Open" gives "2" to "Open" when idToName is true, and "Open" to 2
            // otherwise.
            map.put(row.getString(idToName ? idColumn : nameColumn), row.get(idToName ? nameColumn : idColumn));
        }
        return map;
    }
}
