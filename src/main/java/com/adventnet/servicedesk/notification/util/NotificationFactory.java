/*
 * Gathers what a notification needs and sends it. getSelectQuery builds the query whose result
 * fills a template. getUsersAddress and getUsersToNofity turn a user or an escalation list into a
 * map from user id to mail address. The two send methods hand a plain or HTML mail to Outbox and
 * return its message id as text. populateNotificationTable stores one RequestNotification row per
 * call, so a caller records each recipient separately.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mail.Outbox;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * Sends notifications: the data a notification's text is filled from, the addresses of its
 * recipients (AaaUser.EMAILID), the mail itself (to the mail server) and the RequestNotification
 * row that records it for each recipient.
 */
public class NotificationFactory {

    private static final NotificationFactory INSTANCE = new NotificationFactory();

    public static NotificationFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The query for a notification's data: "Leave" gives the TechUnavailability row with its
     * technician (AaaUser); "Request" gives the WorkOrder with its group (WorkOrder_Queue,
     * QueueDefinition) and requester (AaaUser).
     */
    public SelectQuery getSelectQuery(String module, Long id) {
        // Any module other than "Leave", null included, is treated as a request.
        boolean leave = "Leave".equals(module);
        String base = leave ? "TechUnavailability" : "WorkOrder";
        SelectQuery query = new SelectQueryImpl(Table.getTable(base));
        query.addSelectColumn(Column.getColumn(base, "*"));
        query.setCriteria(new Criteria(Column.getColumn(base, leave ? "LEAVEID" : "WORKORDERID"), id, QueryConstants.EQUAL));
        // A request needs two joins to reach its group, WorkOrder to WorkOrder_Queue to
        // QueueDefinition. The second join must come after the first, because it starts from
        // WorkOrder_Queue.
        if (!leave) {
            join(query, base, "WORKORDERID", "WorkOrder_Queue", "WORKORDERID");
            join(query, "WorkOrder_Queue", "QUEUEID", "QueueDefinition", "QUEUEID");
        }
        // E.g. module "Leave" with id 3 selects the TechUnavailability row whose LEAVEID is 3,
        // joined to its technician's AaaUser row.
        join(query, base, leave ? "TECHNICIANID" : "REQUESTERID", "AaaUser", "USER_ID");
        return query;
    }

    private static void join(SelectQuery query, String table, String column, String refTable, String refColumn) {
        // Left joins keep the base row when a linked row is missing, such as a request with no
        // group. Every column of the joined table is selected.
        query.addJoin(new Join(table, refTable, new String[]{column}, new String[]{refColumn}, QueryConstants.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(refTable, "*"));
    }

    /** The user's address for the notification mode ("E-Mail"), keyed by the user; empty when the user has none. */
    public Hashtable getUsersAddress(Long userId, String mode) throws Exception {
        Hashtable addresses = new Hashtable();
        Row user = DataAccessUtil.getInstance().getRow("AaaUser", "USER_ID", userId);
        String address = user == null ? null : user.getString("EMAILID");
        // A null or empty EMAILID gives an empty map, so callers that merge with putAll simply
        // skip that user.
        if (address != null && !address.isEmpty()) {
            addresses.put(userId, address);
        }
        return addresses;
    }

    /** The addresses of the users an escalation list (EscalateToMediator rows of the ESCALATETOID) names. */
    public Hashtable getUsersToNofity(Long escalateToId, String mode) throws Exception {
        Hashtable addresses = new Hashtable();
        DataObject members = DataAccessUtil.getInstance().get("EscalateToMediator", new Criteria(Column.getColumn("EscalateToMediator", "ESCALATETOID"), escalateToId, QueryConstants.EQUAL));
        // Addresses are merged by user id, so a user listed twice appears once, and users without
        // an address are left out.
        for (Iterator<Object> users = members.get("EscalateToMediator", "USERID"); users.hasNext(); ) {
            addresses.putAll(getUsersAddress((Long) users.next(), mode));
        }
        return addresses;
    }

    /**
     * Mails the content to the addresses (comma separated) with the copy addresses; the further
     * arguments (sender, attachments, headers) are the mail server's defaults here. Returns the
     * message id.
     */
    public String sendMailNotification(String toAddress, String subject, String content, String ccAddress, Object... defaults) throws Exception {
        // false sends plain text; the HTML variant below differs only in passing true.
        return String.valueOf(Outbox.send(null, toAddress, ccAddress, subject, content, false));
    }

    public String sendMailNotificationAsHtml(String toAddress, String subject, String content, String ccAddress, Object... defaults) throws Exception {
        return String.valueOf(Outbox.send(null, toAddress, ccAddress, subject, content, true));
    }

    /** Records a sent notification for its recipient; no sender means the system user. Returns its NOTIFICATIONID. */
    public Long populateNotificationTable(Long recipientId, Long senderId, String title, String description, String type, String messageId, String toAddress) throws Exception {
        Row row = new Row("RequestNotification");
        row.set("RECIPIENTID", recipientId);
        // A null sender is replaced by ServiceDeskUtil's system user rather than being stored as
        // null.
        row.set("SENDERID", senderId != null ? senderId : ServiceDeskUtil.getInstance().getSystemUser());
        row.set("NOTIFICATIONTITLE", title);
        row.set("NOTIFICATIONDESC", description);
        row.set("NOTIFICATIONTYPE", type);
        row.set("MESSAGEID", messageId);
        row.set("TOADDRESS", toAddress);
        // NOTIFICATIONDATE is the time of recording in epoch milliseconds, set here rather than by
        // the caller.
        row.set("NOTIFICATIONDATE", System.currentTimeMillis());
        DataObject dataObject = new DataObject();
        dataObject.addRow(row);
        DataAccessUtil.getInstance().add(dataObject);
        // NOTIFICATIONID is never set above, so the value returned is whatever the row holds after
        // the add.
        return row.getLong("NOTIFICATIONID");
    }
}
