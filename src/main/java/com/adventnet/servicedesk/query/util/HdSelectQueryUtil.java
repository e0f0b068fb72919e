/*
 * Builds request list queries and the access rule they share. getSelectQuery supports only the
 * All_Requests view and selects each request's id, title and status. It combines an ISPARENT
 * condition with getRestrictionRoleCriteria over the wo alias. The archive queries also use
 * getRestrictionRoleCriteria with their own table alias.
 */
package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.HashMap;

/**
 * The request list views. All_Requests: the requests outside the trash (WorkOrder "wo" and its
 * WorkOrderStates "wos") that the thread's user may open.
 */
public class HdSelectQueryUtil extends SelectQueryUtil {

    private static final HdSelectQueryUtil INSTANCE = new HdSelectQueryUtil();

    public static HdSelectQueryUtil getInstance() {
        return INSTANCE;
    }

    public SelectQuery getSelectQuery(String viewName, HashMap params) {
        // Any other view name, null included, throws IllegalArgumentException.
        if (!"All_Requests".equals(viewName)) {
            throw new IllegalArgumentException("No request list view " + viewName);
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder", "wo"));
        // The left join keeps a request that has no WorkOrderStates row, and its STATUSID then
        // reads as null.
        query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, "wo", "wos", QueryConstants.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("wo", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("wo", "TITLE"));
        query.addSelectColumn(Column.getColumn("wos", "STATUSID"));
        query.setCriteria(new Criteria(Column.getColumn("wo", "ISPARENT"), Boolean.FALSE, QueryConstants.NOT_EQUAL)
                .and(getRestrictionRoleCriteria("wo", "wos", null, null)));
        return query;
    }

    /**
     * The requests the user (null: the thread's user) may open, over the request's alias: a
     * technician those of the thread's helpdesk (in his sites when his site access is restricted),
     * anyone else those he asked for or created. Callers add the shared requests (as
     * WorkOrderUtil's access check and request scoping do).
     */
    public Criteria getRestrictionRoleCriteria(String woAlias, String wosAlias, String wqAlias, Long userId) {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        userId = userId == null ? sdUtil.getUserId() : userId;
        // For a technician, the or of no helpdesk and the thread's helpdesk is built first and
        // then and-ed with the site criteria, so the site limit applies to both cases. E.g.
        // helpdesk 2 on the thread admits HELPDESKID null or 2.
        if (sdUtil.isTechnicianCheck(userId)) {
            return new Criteria(Column.getColumn(woAlias, "HELPDESKID"), null, QueryConstants.EQUAL)
                    .or(new Criteria(Column.getColumn(woAlias, "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL))
                    .and(sdUtil.getUserSiteCriteria(Column.getColumn(woAlias, "SITEID"), userId));
        }
        // Anyone else sees a request only as its requester or its creator; e.g. user 8 sees
        // requests with REQUESTERID 8 or CREATEDBYID 8.
        return new Criteria(Column.getColumn(woAlias, "REQUESTERID"), userId, QueryConstants.EQUAL)
                .or(new Criteria(Column.getColumn(woAlias, "CREATEDBYID"), userId, QueryConstants.EQUAL));
    }
}
