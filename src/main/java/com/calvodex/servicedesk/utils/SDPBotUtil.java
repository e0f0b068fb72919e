/*
 * Backs the service desk bot. It writes SDPBotNotification rows for a support group's technicians
 * and sets the thread's acting user. It keeps one chat per user and integration service in
 * SDPBotIntegrationChat, and answers chat messages with open requests or pending approvals.
 * handleIntegrationChat is the entry point for chat traffic: it creates the chat row when
 * getIntegrationChatID finds none, then picks an answer by keyword. One query builder assembles
 * approval cards for both the change and the request table chains.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service desk bot. Its messages to a user are the user's SDPBotNotification rows (USERID,
 * MODULE, ENTITYID, NOTIFYTYPE, CREATEDTIME), which its chat window shows.
 */
public class SDPBotUtil {

    private static final SDPBotUtil INSTANCE = new SDPBotUtil();

    public static SDPBotUtil getInstance() {
        return INSTANCE;
    }

    /** Tells each technician of the support group about the module's record. */
    public void notifySupportGroup(String module, Long entityId, String notifyType, Long groupId) throws Exception {
        // All notifications go into one DataObject and a single add call; a group with no
        // technicians gives an empty DataObject.
        DataObject messages = new DataObject();
        // Technicians come from the cached Queue_Technician rows filtered by QUEUEID, so groupId
        // is matched as a queue id.
        Iterator<Row> technicians = HdServiceDeskUtil.getInstance().getQueueTechnicianCache().getRows("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), groupId, QueryConstants.EQUAL));
        while (technicians.hasNext()) {
            Row message = new Row("SDPBotNotification");
            message.set("USERID", technicians.next().get("TECHNICIANID"));
            message.set("MODULE", module);
            message.set("ENTITYID", entityId);
            message.set("NOTIFYTYPE", notifyType);
            // Each row takes its own currentTimeMillis, so times within one call can differ by a
            // few milliseconds.
            message.set("CREATEDTIME", System.currentTimeMillis());
            messages.addRow(message);
        }
        DataAccessUtil.getInstance().add(messages);
    }

    /** The thread acts for the user (the bot's credential): the user's login, in the thread's helpdesk or else the default one. */
    public void loadCredential(long userId) throws Exception {
        // A user with no login is refused before the thread state is touched, so a failed check
        // leaves the thread's user as it was.
        if (HdSDAuthorizationUtil.getInstance().hasLogin(userId) == null) {
            throw new ServiceDeskException("User " + userId + " has no login");
        }
        MDHThreadLocal.setUserId(userId);
        // A helpdesk already set on the thread is kept; the default fills only an empty one.
        if (MDHThreadLocal.getHelpdesk() == null) {
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
        }
    }

    private static Criteria chatCriteria(Long userId, String serviceName) {
        return new Criteria(Column.getColumn("SDPBotIntegrationChat", "USERID"), userId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("SDPBotIntegrationChat", "SERVICENAME"), serviceName, QueryConstants.EQUAL));
    }

    /** The id of the user's chat with the bot in the integration service (SDPBotIntegrationChat); null when none is open. */
    public String getIntegrationChatID(Long userId, String serviceName) throws Exception {
        Row chat = DataAccessUtil.getInstance().get("SDPBotIntegrationChat", chatCriteria(userId, serviceName)).getFirstRow("SDPBotIntegrationChat");
        return chat == null ? null : chat.getString("CHATID");
    }

    public void endIntegrationChat(long userId, String serviceName) throws Exception {
        // Deletes by the same USERID and SERVICENAME criteria that the lookup uses, so the user's
        // next message opens a new chat with a new id.
        DataAccessUtil.getInstance().delete(chatCriteria(userId, serviceName));
    }

    /**
     * Answers the user's message (replyObj "message") in their chat of the service, opening the chat when
     * none is: approvals gives the pending approvals, requests the open requests, else the options.
     */
    public JSONObject handleIntegrationChat(long userId, JSONObject replyObj, String serviceName) throws Exception {
        String chatId = getIntegrationChatID(userId, serviceName);
        if (chatId == null) {
            Row chat = new Row("SDPBotIntegrationChat");
            chat.set("USERID", userId);
            chat.set("SERVICENAME", serviceName);
            // A random UUID becomes the chat id and is also assigned to chatId, so the reply
            // carries the new id.
            chat.set("CHATID", chatId = UUID.randomUUID().toString());
            DataObject chatDO = new DataObject();
            chatDO.addRow(chat);
            DataAccessUtil.getInstance().add(chatDO);
        }
        // Matching is a case-insensitive substring test. "Show my APPROVALS" selects approvals,
        // and a message holding both words also gets approvals because that test comes first. A
        // missing message reads as "" and gets the options list.
        String message = replyObj.optString("message").toLowerCase();
        JSONObject reply = new JSONObject().put("chat_id", chatId);
        return message.contains("approval") ? reply.put("pending_approvals", getPendingApprovals(userId))
                : message.contains("request") ? reply.put("open_requests", getOpenRequests(userId))
                : reply.put("options", new JSONArray().put("open requests").put("pending approvals"));
    }

    /** The requests whose technician is the user and whose status is in progress, listed through the request API as the user. */
    public JSONObject getOpenRequests(long userId) throws Exception {
        // Two criteria joined by "and": the technician is the user and the status is in progress.
        // The list call also runs as userId.
        JSONArray criteria = new JSONArray().put(new JSONObject().put("field", "technician").put("condition", "is").put("value", userId))
                .put(new JSONObject().put("field", "status.in_progress").put("condition", "is").put("value", true).put("logical_operator", "and"));
        JSONObject listInfo = new JSONObject().put("get_total_count", true).put("search_criteria", criteria);
        return SDPAPIUtil.invokeListAPICall("request", listInfo, null, userId, false, false).result.getResultJSON(EntityOperation.GET);
    }

    /** The change and request approvals waiting for the user, as cards holding what an approval action needs. */
    public JSONArray getPendingApprovals(long userId) throws Exception {
        JSONArray cards = new JSONArray();
        addApprovalCards(cards, userId, "change", "ApprovalDetails", "ChangeApprovalLevel", "CHANGEID", "ChangeDetails");
        addApprovalCards(cards, userId, "request", "RequestApproval", "RequestApprovalLevel", "WORKORDERID", "WorkOrder");
        return cards;
    }

    private static void addApprovalCards(JSONArray cards, long userId, String entity, String table, String levelTable, String recordColumn, String recordTable) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        // The approval table joins its level on LEVELID = ID, then the level joins the record on
        // the record id column. Inner joins return only approvals whose level and record both
        // exist.
        query.addJoin(new Join(table, levelTable, new String[]{"LEVELID"}, new String[]{"ID"}, QueryConstants.INNER_JOIN));
        query.addJoin(new Join(levelTable, recordTable, new String[]{recordColumn}, new String[]{recordColumn}, QueryConstants.INNER_JOIN));
        for (String selected : new String[]{table, levelTable, recordTable}) {
            query.addSelectColumn(Column.getColumn(selected, "*"));
        }
        // NOT_EQUAL against the array excludes both Approved and Rejected. Rows whose approval or
        // level is marked DELETED are also left out.
        query.setCriteria(new Criteria(Column.getColumn(table, "APPROVERID"), userId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(table, "STATUS"), new String[]{"Approved", "Rejected"}, QueryConstants.NOT_EQUAL))
                .and(new Criteria(Column.getColumn(table, "DELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL))
                .and(new Criteria(Column.getColumn(levelTable, "DELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL)));
        DataObject approvals = DataAccessUtil.getInstance().get(query);
        for (Iterator<Row> rows = approvals.getRows(table); rows.hasNext(); ) {
            Row approval = rows.next();
            // The record id comes from the level row the approval points to, and the title from
            // the record row with that id. Both reads use the DataObject already fetched, with no
            // further queries.
            Object recordId = approvals.getValue(levelTable, recordColumn, new Criteria(Column.getColumn(levelTable, "ID"), approval.get("LEVELID"), QueryConstants.EQUAL));
            cards.put(new JSONObject().put("entity", entity).put("entityID", recordId).put("appLevelID", approval.get("LEVELID")).put("appID", approval.get("APPROVALID"))
                    .put("title", approvals.getValue(recordTable, "TITLE", new Criteria(Column.getColumn(recordTable, recordColumn), recordId, QueryConstants.EQUAL))));
        }
    }
}
