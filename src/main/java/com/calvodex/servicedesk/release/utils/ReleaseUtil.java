/*
 * Gathers release operations used by handlers and jobs: trash cleanup, failure history, approval
 * level listing, settings, record reads, role-to-user mapping, and notifications. Notification
 * text comes from a ModuleNotificationTemplate row with release values filled in through
 * VARIABLES. notify then sends it as a release_notification, which getConversationDetails later
 * lists back as conversations. Most calls go through SDPAPIUtil's v3 helpers, several as the
 * system user, and cleanTrashedReleases is the one method that logs its errors instead of throwing
 * them.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.XPathEvaluator;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/** Release helpers. */
public class ReleaseUtil {

    private static final Logger LOGGER = Logger.getLogger(ReleaseUtil.class.getName());
    private static final ReleaseUtil INSTANCE = new ReleaseUtil();

    public static ReleaseUtil getInstance() {
        return INSTANCE;
    }

    /** Deletes, through the release API as the system user, the releases that have lain in trash (DELETEDTIME) for 30 days or more. */
    public void cleanTrashedReleases() {
        try {
            // Releases whose DELETEDTIME is at or before the time 30 days ago are selected. One
            // trashed 30 days and a moment ago qualifies, while one trashed 29 days ago does not.
            Criteria trashCriteria = new Criteria(Column.getColumn("ReleaseDetails", "DELETEDTIME"), DateTime.getMillisBeforeDays(30), QueryConstants.LESS_EQUAL);
            List<Long> releaseIds = new ArrayList<>();
            for (Iterator<Row> rows = DataAccessUtil.getInstance().get("ReleaseDetails", trashCriteria).getRows("ReleaseDetails"); rows.hasNext();) {
                releaseIds.add(rows.next().getLong("RELEASEID"));
            }
            // The bulk delete is skipped when nothing qualifies; otherwise all the ids go in one
            // call as the system user.
            if (!releaseIds.isEmpty()) {
                SDPAPIUtil.invokeBulkDelete("release", releaseIds.toArray(new Long[0]), null, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, null, false);
            }
        } catch (Exception ex) {
            // Any failure, in the query or in the delete, is logged at SEVERE and not rethrown, so
            // callers never see it.
            LOGGER.log(Level.SEVERE, "Cleaning trashed releases failed", ex);
        }
    }

    /** Notification variables and the path of the release's value each takes. */
    private static final String[][] VARIABLES = {{"$ReleaseId", "id"}, {"$Title", "title"}, {"$Description", "description"},
            {"$Stage", "stage.name"}, {"$Status", "status.name"}};

    /** A ReleaseHistory row of a failed operation on the release. */
    public void addHistoryEntryForFailure(Long releaseId, String operation, String message, String description, String errorType, String errorCode,
            String cause, String field) throws Exception {
        // CommonUtil derives the table ReleaseHistory and the column RELEASEID from the module
        // "Release".
        CommonUtil.getInstance().addHistoryEntryForFailure("Release", releaseId, operation, message, description, errorType, errorCode, cause, field);
    }

    /** The list response ("approval_levels") of the release's approval levels in the stage. */
    public JSONObject getApprovalsForAStage(Long releaseId, Long stageId) throws Exception {
        // Levels are filtered by stage, at most 100 come back, and they are read as the system
        // user.
        JSONObject listInfo = new JSONObject().put("search_fields", new JSONObject().put("stage.id", stageId)).put("row_count", 100);
        return SDPAPIUtil.invokeListAPICall("release_approval_level", new JSONObject().put("list_info", listInfo), "/releases/" + releaseId + "/approval_levels",
                ServiceDeskUtil.getInstance().getSystemUser(), true, false).er.getResultJSON(EntityOperation.GET);
    }

    /** A release setting: the GlobalConfig value of the parameter in the category. */
    public String getReleaseConfig(String category, String parameter) {
        // GlobalConfig takes the parameter first, the reverse of this method's argument order.
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
    }

    /**
     * Reads the release through ReleaseAPIUtil, where partial lets the release handler's cache
     * serve it.
     */
    public EntityBeanObject getReleaseDetails(Long releaseId, boolean partial) throws Exception {
        return ReleaseAPIUtil.getInstance().getEntityBeanObjectFor("release", releaseId, partial);
    }

    /** The role ids of the role entries ({role, user}) with the ids of their users; empty for none. */
    public HashMap<Long, Set<Long>> getRoleUserIdMapping(JSONArray roles, APIRequest apiRequest) {
        HashMap<Long, Set<Long>> mapping = new HashMap<>();
        // The null check sits in the loop condition, so a null array gives an empty map.
        for (int i = 0; roles != null && i < roles.length(); i++) {
            JSONObject role = roles.getJSONObject(i);
            // Entries of the same role share one set, so two entries of role 5 with users 8 and 9
            // give {5: {8, 9}}. apiRequest is not used.
            Set<Long> users = mapping.computeIfAbsent(role.getJSONObject("role").getLong("id"), id -> new HashSet<>());
            // A role entry without a user still adds the role, with an empty set.
            if (role.optJSONObject("user") != null) {
                users.add(role.getJSONObject("user").getLong("id"));
            }
        }
        return mapping;
    }

    /** {"subject", "description"}: the texts with the release's variables filled (HTML-escaped in the content). */
    public JSONObject getReleaseNotificationContent(EntityBeanObject release, String subject, String content) {
        // Each variable is replaced in turn in both texts, in the order VARIABLES lists them.
        for (String[] variable : VARIABLES) {
            StringBuilder value = new StringBuilder();
            // The values the path gives are joined with ", ", so A and B become "A, B", and no
            // value gives an empty replacement.
            XPathEvaluator.evaluate(release, variable[1]).forEach(v -> value.append(value.length() == 0 ? "" : ", ").append(v));
            // The subject gets the raw value while the content gets it HTML-escaped, so "A & B"
            // becomes "A &amp; B" only in the content. A null subject or content throws a
            // NullPointerException.
            subject = subject.replace(variable[0], value);
            content = content.replace(variable[0], StringEscapeUtils.escapeHtml(value.toString()));
        }
        return new JSONObject().put("subject", subject).put("description", content);
    }

    /** The content of the notification template (ModuleNotificationTemplate) of releases for the release. */
    public JSONObject getReleaseNotificationContent(Long releaseId, Long templateId) throws Exception {
        // The template must match both the id and the module release, so a template of another
        // module counts as missing and raises 4001.
        Row template = DataAccessUtil.getInstance().get("ModuleNotificationTemplate", new Criteria(Column.getColumn("ModuleNotificationTemplate", "TEMPLATEID"),
                templateId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ModuleNotificationTemplate", "MODULE"), "release", QueryConstants.EQUAL)))
                .getFirstRow("ModuleNotificationTemplate");
        if (template == null) {
            throw new SDPAPIException(4001, "notification_template");
        }
        // The release is read in full, not from the cache, before the variables are filled in.
        return getReleaseNotificationContent(getReleaseDetails(releaseId, false), template.getString("SUBJECT"), template.getString("CONTENT"));
    }

    /** Mails the release's notification (a release_notification, kept for its conversations) unless the type is turned off for the medium. */
    public void notify(Long releaseId, String to, String cc, String subject, String content, Long fromUserId, String notifyType, String medium) throws Exception {
        // The recipients pass through checkForIntelligentNotification with the type and medium. A
        // null result ends the method without sending and without an error.
        to = HdServiceDeskUtil.getInstance().checkForIntelligentNotification(to, notifyType, medium);
        if (to == null) {
            return;
        }
        // The recipients are split on commas with no trimming, so "a, b" keeps the leading space
        // in " b". The subject and content are URL-encoded, with spaces as +, before they are
        // sent.
        JSONObject notification = new JSONObject().put("type", notifyType).put("to", new JSONArray(to.split(",")))
                .put("title", URLEncoder.encode(subject, StandardCharsets.UTF_8)).put("description", URLEncoder.encode(content, StandardCharsets.UTF_8));
        // The notification is added under the release's notifications path as fromUserId, which is
        // where getConversationDetails lists it from.
        APIRequest request = SDPAPIUtil.invokeAddAPI("release_notification", "/releases/" + releaseId + "/notifications",
                new JSONObject().put("notification", notification), fromUserId, true, false, false, false, null, false, false);
        // Any final status other than SUCCESS becomes a plain Exception that carries none of the
        // API's messages.
        if (request.er.getFinalStatus() != MessageType.SUCCESS) {
            throw new Exception("Notification sending failed.");
        }
    }

    /** The conversations of the release: the notifications sent for it, as a list. */
    public APIResult getConversationDetails(APIRequest apiRequest) {
        // The caller's list input and user are passed on unchanged, listing the notifications
        // under the request's entity id.
        APIRequest list = SDPAPIUtil.invokeListAPICall("release_notification", apiRequest.inputData.getInputJSON(),
                "/releases/" + apiRequest.entityId + "/notifications", apiRequest.userId, true, false);
        // On failure, the list call's own result is returned as it is, carrying its error.
        if (list.er.getFinalStatus() != MessageType.SUCCESS) {
            return list.result;
        }
        // On success, the data and list info are copied into a response named "conversations" with
        // an empty message set, so the client sees the notifications under that key.
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("conversations");
        er.setData(list.er.getData());
        er.listInfo = list.er.listInfo;
        er.addMessages(new EntityMessages());
        return new APIResult(er);
    }
}
