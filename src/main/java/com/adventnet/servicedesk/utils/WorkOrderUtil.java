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
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Requests: WorkOrder (ISPARENT FALSE: in the trash, HASDEPENDENCY), WorkOrderStates (STATUSID,
 * PRIORITYID, OWNERID), the status and priority definitions, and WorkOrderShare (WORKORDERID,
 * USERID: requests shared with a user).
 */
public class WorkOrderUtil {

    private static final WorkOrderUtil INSTANCE = new WorkOrderUtil();

    public static WorkOrderUtil getInstance() {
        return INSTANCE;
    }

    /** The requests the criteria picks with their one-to-one rows: WorkOrder, WorkOrderStates, WorkOrder_Queue (QUEUEID, ISESCALATED, CREATEDTIME). */
    public DataObject getForWorkOrderPersonality(Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        for (String table : new String[]{"WorkOrderStates", "WorkOrder_Queue"}) {
            query.addJoin(new Join("WorkOrder", table, new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, QueryConstants.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.setCriteria(criteria);
        return DataAccessUtil.getInstance().get(query);
    }

    /** The days a request stays in the trash before the nightly cleanup deletes it: GlobalConfig CLEANUP_TASK / TRASH_REQUEST_LIMIT, 30 when not set. */
    public int getTimeLimitForDeletingTrashedRequests() {
        return Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("TRASH_REQUEST_LIMIT", "CLEANUP_TASK", "30"));
    }

    /** The request's status id as text; null when the request has no states row (an archived request). */
    public String getWorkOrderStatus(String woId) throws DataAccessException {
        Object status = DataAccessUtil.getInstance().get("WorkOrderStates",
                new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL)).getFirstValue("WorkOrderStates", "STATUSID");
        return status == null ? null : status.toString();
    }

    /** True when the request is an active one outside the trash. */
    public boolean checkTrash(Long woId) throws DataAccessException {
        Row row = DataAccessUtil.getInstance().get("WorkOrder",
                new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL)).getFirstRow("WorkOrder");
        return row != null && !Boolean.FALSE.equals(row.get("ISPARENT"));
    }

    public Long[] getAsLongArray(List<?> values) {
        Long[] result = new Long[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Long.valueOf(String.valueOf(values.get(i)));
        }
        return result;
    }

    /**
     * Limits a query on WorkOrder to the requests the user may open, as checkUserAccessPersmission: a technician those of the
     * thread's helpdesk (in their sites when their site access is restricted), anyone else those they asked for, created or have shared.
     */
    public void applyRequestScoping(SelectQuery query, Long userId) {
        Criteria scope;
        if (ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
            scope = new Criteria(Column.getColumn("WorkOrder", "HELPDESKID"), null, QueryConstants.EQUAL)
                    .or(new Criteria(Column.getColumn("WorkOrder", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL))
                    .and(ServiceDeskUtil.getInstance().getUserSiteCriteria(Column.getColumn("WorkOrder", "SITEID"), userId));
        } else {
            scope = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, QueryConstants.EQUAL)
                    .or(new Criteria(Column.getColumn("WorkOrder", "CREATEDBYID"), userId, QueryConstants.EQUAL)).or(getShareRequestCriteria(userId, "WorkOrder"));
        }
        query.setCriteria(query.getCriteria() == null ? scope : query.getCriteria().and(scope));
    }

    public Criteria getShareRequestCriteria(Long userId, String woAlias) {
        return getShareRequestCriteria(userId, woAlias, false);
    }

    /** The requests (of the WorkOrder alias) shared with the user; skipTrashed leaves out those in the trash. */
    public Criteria getShareRequestCriteria(Long userId, String woAlias, boolean skipTrashed) {
        SelectQuery shared = new SelectQueryImpl(Table.getTable("WorkOrderShare"));
        shared.addSelectColumn(Column.getColumn("WorkOrderShare", "WORKORDERID"));
        shared.setCriteria(new Criteria(Column.getColumn("WorkOrderShare", "USERID"), userId, QueryConstants.EQUAL));
        Criteria criteria = new Criteria(Column.getColumn(woAlias, "WORKORDERID"), new DerivedColumn("WORKORDERID", shared), QueryConstants.IN);
        return skipTrashed ? criteria.and(new Criteria(Column.getColumn(woAlias, "ISPARENT"), Boolean.FALSE, QueryConstants.NOT_EQUAL)) : criteria;
    }

    /** Status id to name (idToName false: name to id) of the statuses the criteria picks (null: all). */
    public Map<String, Object> statusDefinition(Criteria criteria, boolean idToName) throws DataAccessException {
        return definitions("StatusDefinition", "STATUSID", "STATUSNAME", criteria, idToName);
    }

    public Map<String, Object> priorityDefinition(Criteria criteria, boolean idToName) throws DataAccessException {
        return definitions("PriorityDefinition", "PRIORITYID", "PRIORITYNAME", criteria, idToName);
    }

    private Map<String, Object> definitions(String table, String idColumn, String nameColumn, Criteria criteria, boolean idToName) throws DataAccessException {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<Row> it = DataAccessUtil.getInstance().get(table, criteria).getRows(table); it.hasNext();) {
            Row row = it.next();
            map.put(row.getString(idToName ? idColumn : nameColumn), row.get(idToName ? nameColumn : idColumn));
        }
        return map;
    }
}
