package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;

import java.util.HashMap;

/**
 * The request list views. All_Requests: the requests outside the trash (WorkOrder "wo", its
 * WorkOrderStates "wos" and WorkOrder_Queue "wq") that the thread's user may see.
 */
public class HdSelectQueryUtil extends SelectQueryUtil {

    private static final HdSelectQueryUtil INSTANCE = new HdSelectQueryUtil();

    public static HdSelectQueryUtil getInstance() {
        return INSTANCE;
    }

    public SelectQuery getSelectQuery(String viewName, HashMap params) {
        if (!"All_Requests".equals(viewName)) {
            throw new IllegalArgumentException("No request list view " + viewName);
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder", "wo"));
        query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, "wo", "wos", QueryConstants.LEFT_JOIN));
        query.addJoin(new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, "wo", "wq", QueryConstants.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("wo", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("wo", "TITLE"));
        query.addSelectColumn(Column.getColumn("wos", "STATUSID"));
        Criteria criteria = new Criteria(Column.getColumn("wo", "ISPARENT"), Boolean.FALSE, QueryConstants.NOT_EQUAL);
        Criteria restriction = getRestrictionRoleCriteria("wo", "wos", "wq", null);
        query.setCriteria(restriction == null ? criteria : criteria.and(restriction));
        return query;
    }

    /**
     * The requests the user (null: the thread's user) may see, over the aliases of the request,
     * its states and its group: all for SDAdmin (null), a technician's own and his groups' ones,
     * a requester's own.
     */
    public Criteria getRestrictionRoleCriteria(String woAlias, String wosAlias, String wqAlias, Long userId) {
        HdServiceDeskUtil sdUtil = HdServiceDeskUtil.getInstance();
        userId = userId == null ? sdUtil.getUserId() : userId;
        if (sdUtil.isUserContainsRole("SDAdmin", userId)) {
            return null;
        }
        if (!sdUtil.isTechnicianCheck(userId)) {
            return new Criteria(Column.getColumn(woAlias, "REQUESTERID"), userId, QueryConstants.EQUAL);
        }
        SelectQuery groups = new SelectQueryImpl(Table.getTable("Queue_Technician"));
        groups.addSelectColumn(Column.getColumn("Queue_Technician", "QUEUEID"));
        groups.setCriteria(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), userId, QueryConstants.EQUAL));
        return new Criteria(Column.getColumn(wosAlias, "OWNERID"), userId, QueryConstants.EQUAL)
                .or(new Criteria(Column.getColumn(wqAlias, "QUEUEID"), new DerivedColumn("QUEUEID", groups), QueryConstants.IN));
    }
}
