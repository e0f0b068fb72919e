/*
 * Builds queries over archived requests in Arc_WorkOrder and scopes them with the same restriction
 * rule as active requests. getAssociatedIndicentsSQ selects only request ids and passes the
 * thread's user id to getTechnicianScopeCriteria. That method hands the rule to HdSelectQueryUtil,
 * with Arc_WorkOrder named for every alias.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** Queries on the archived requests (Arc_WorkOrder: the request's columns, its status and priority by name). */
public class SDArchiveQueryUtil {

    private static final SDArchiveQueryUtil INSTANCE = new SDArchiveQueryUtil();

    public static SDArchiveQueryUtil getInstance() {
        return INSTANCE;
    }

    /** The archived requests the thread's user may see. */
    public SelectQuery getAssociatedIndicentsSQ() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
        query.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
        // The user id is read when the query is built, so the criteria holds the id of whichever
        // user the building thread runs as.
        query.setCriteria(getTechnicianScopeCriteria(ServiceDeskUtil.getInstance().getUserId()));
        return query;
    }

    /** The archived requests the user may open, by the rule of the active ones. */
    public Criteria getTechnicianScopeCriteria(Long userId) {
        // A technician gets HELPDESKID and SITEID conditions on Arc_WorkOrder; anyone else gets
        // REQUESTERID or CREATEDBYID equal to the user id.
        return HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("Arc_WorkOrder", "Arc_WorkOrder", "Arc_WorkOrder", userId);
    }
}
