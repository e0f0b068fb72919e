/*
 * Permanently removes requests and mails a user about a request. deleteWorkOrders first resolves
 * which given ids exist, and are trashed when asked, then deletes their rows table by table.
 * sendNotificationUsingAPI resolves the recipient and the text, then fills the placeholders from a
 * query over the request, its states and its status.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Requests as the v3 API handles them. */
public class WorkOrderAPIUtil {

    private static final Logger LOGGER = Logger.getLogger(WorkOrderAPIUtil.class.getName());
    private static final WorkOrderAPIUtil INSTANCE = new WorkOrderAPIUtil();

    public static WorkOrderAPIUtil getInstance() {
        return INSTANCE;
    }

    /** Deletes the requests for good (only those in the trash, ISPARENT false, when onlyTrashed): their WorkOrder, WorkOrderStates, Notes and trash (WorkOrderDeleteHistory) rows. */
    public void deleteWorkOrders(Long[] workOrderIds, boolean onlyTrashed) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderIds, QueryConstants.IN);
        if (onlyTrashed) {
            // In trash mode a request with ISPARENT true is skipped: for ids {1, 2} where 2 is
            // still active, only 1 is deleted.
            criteria = criteria.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.FALSE, QueryConstants.EQUAL));
        }
        List<Object> ids = new ArrayList<>();
        // Only ids that passed the filter are collected, so the deletes below never touch a
        // request that was filtered out or does not exist.
        DataAccessUtil.getInstance().get("WorkOrder", criteria).get("WorkOrder", "WORKORDERID").forEachRemaining(ids::add);
        // WorkOrder goes last, after the rows that refer to it by WORKORDERID.
        for (String table : new String[]{"WorkOrderStates", "Notes", "WorkOrderDeleteHistory", "WorkOrder"}) {
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(table, "WORKORDERID"), ids.toArray(), QueryConstants.IN));
        }
    }

    /**
     * Mails the user (AaaUser.EMAILID) about the request: the subject and content given, else
     * those of the notification type's template, filled from the request, its requester, states
     * and status. Nothing is sent when the user has no address or the type no template.
     */
    public void sendNotificationUsingAPI(String subject, String content, Long woId, Long userId, String notifyType, String ccAddress) throws Exception {
        Object to = NotificationFactory.getInstance().getUsersAddress(userId, "E-Mail").get(userId);
        NotificationStringParser parser = NotificationStringParser.getInstance();
        // A null subject or content falls back to the notification type's template. Given values
        // are used as they are.
        subject = subject != null ? subject : parser.getSubjectConfiguration(notifyType);
        content = content != null ? content : parser.getContentConfiguration(notifyType);
        // A missing address or subject only logs at INFO and returns, so the caller gets no
        // exception.
        if (to == null || subject == null) {
            LOGGER.log(Level.INFO, "No {0} mail for request {1}: no address or template", new Object[]{notifyType, woId});
            return;
        }
        SelectQuery query = NotificationFactory.getInstance().getSelectQuery("Request", woId);
        // Left joins keep the request in the result even when it has no WorkOrderStates row or
        // status, so the template still fills.
        query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, QueryConstants.LEFT_JOIN));
        query.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, QueryConstants.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        query.addSelectColumn(Column.getColumn("StatusDefinition", "*"));
        DataObject data = DataAccessUtil.getInstance().get(query);
        // The same DataObject fills both subject and content, and ccAddress is passed through
        // unchanged.
        NotificationFactory.getInstance().sendMailNotification(to.toString(), parser.getNotificationString(data, subject), parser.getNotificationString(data, content), ccAddress);
    }
}
