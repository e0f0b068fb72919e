/*
 * Mails a request's notification to every technician of the request's support group. execute
 * narrows scheduler input to queue notifications on requests, and notifyGroup loads the request
 * through the NotificationFactory query. It then fills the subject and content templates, with a
 * NotifyInput row added to the request data, and sends one mail to each address of each group
 * technician, records a notification for it and links that notification to the request.
 * RequestNotificationTemplate reaches notifyGroup with task engine input.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutor;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The job that mails a request's notification (NOTIFY_TYPE, the template) to the technicians of
 * the request's support group (NOTIFY_FROM QUEUEUTIL), one mail each, and records it for them.
 * The template may name ${NotifyInput.OPERATIONDETAIL} and ${NotifyInput.UPDATED_REQUEST_PROPERTIES}.
 */
public class MailNotificationJob implements JobExecutor {

    private static final Logger LOGGER = Logger.getLogger(MailNotificationJob.class.getName());

    @Override
    public void execute(JobInput input, JobInputObjectStore objectStore) throws Exception {
        JSONObject json = input.getInputJSON();
        // Other entities or senders are skipped without a log; NOTIFY_FROM matches in any letter
        // case, ENTITY_NAME only exactly.
        if ("WORKORDER".equals(json.optString("ENTITY_NAME")) && "QUEUEUTIL".equalsIgnoreCase(json.optString("NOTIFY_FROM"))) {
            // ENTITY_ID and NOTIFY_TYPE are required and make getLong or getString throw when
            // absent, while the two detail fields default to null.
            notifyGroup(json.getLong("ENTITY_ID"), json.getString("NOTIFY_TYPE"), json.optString("OPERATIONDETAIL", null), json.optString("UPDATED_REQUEST_PROPERTIES", null));
        }
    }

    /**
     * Package-private and static, so RequestNotificationTemplate in the same package calls it too.
     */
    static void notifyGroup(Long workOrderId, String notifyType, String operationDetail, String updatedProperties) throws Exception {
        NotificationFactory factory = NotificationFactory.getInstance();
        NotificationStringParser parser = NotificationStringParser.getInstance();
        DataObject data = DataAccessUtil.getInstance().get(factory.getSelectQuery("Request", workOrderId));
        // Only the first queue found for the request is used.
        Object groupId = data.getFirstValue("WorkOrder_Queue", "QUEUEID");
        String subject = parser.getSubjectConfiguration(notifyType);
        String content = parser.getContentConfiguration(notifyType);
        // Only the group and the subject are checked before sending; a null content goes on to
        // parsing.
        if (groupId == null || subject == null) {
            LOGGER.log(Level.INFO, "No group or no template {0}: request {1} not notified", new Object[]{notifyType, workOrderId});
            return;
        }
        Row notifyInput = new Row("NotifyInput");
        notifyInput.set("OPERATIONDETAIL", operationDetail);
        notifyInput.set("UPDATED_REQUEST_PROPERTIES", updatedProperties);
        // The row is added before parsing so that the template's NotifyInput placeholders resolve
        // against it; absent details are set as null.
        data.addRow(notifyInput);
        subject = parser.getNotificationString(data, subject);
        content = parser.getNotificationString(data, content);
        boolean html = HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
        // Technicians come from the cached Queue_Technician table, filtered by group in memory
        // rather than by a fresh query.
        Iterator<Row> technicians = HdServiceDeskUtil.getInstance().getQueueTechnicianCache().getRows("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), groupId, QueryConstants.EQUAL));
        while (technicians.hasNext()) {
            // Each entry is read as user id to address, so a technician with several addresses
            // gets one mail per address.
            for (Map.Entry<?, ?> address : ((Map<?, ?>) factory.getUsersAddress(technicians.next().getLong("TECHNICIANID"), "E-Mail")).entrySet()) {
                String to = (String) address.getValue();
                // The message id returned by the send is stored with the notification record
                // below.
                String messageId = html ? factory.sendMailNotificationAsHtml(to, subject, content, null) : factory.sendMailNotification(to, subject, content, null);
                Row link = new Row("Notify_WorkOrder");
                link.set("NOTIFICATIONID", factory.populateNotificationTable((Long) address.getKey(), null, subject, content, notifyType, messageId, to));
                link.set("WORKORDERID", workOrderId);
                // Each link is saved on its own, so a failure partway through leaves earlier mails
                // sent and linked; inside a DataAccessUtil transaction the links wait for commit.
                DataObject linkDO = new DataObject();
                linkDO.addRow(link);
                DataAccessUtil.getInstance().add(linkDO);
            }
        }
    }
}
