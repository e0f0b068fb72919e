/*
 * Runs the workflow hooks for change records. It tracks each change's current workflow statement
 * and approval in the ChangeWorkflowStatement table, looks up statuses and notification templates,
 * and sends notifications through an internal V3 API call. It also lists approvers, deletes a
 * stage's approval levels, and extends role-based XPath lookups to support-group technicians. One
 * shared instance is built in the static initializer and handed out by getInstance, and the
 * ChangeODAPIUtil helper is fetched at that point. getCurrentStatementAndApprovalIdFromDB inserts
 * the tracking row on first use, which gives updateCurrentStatementAndApprovalId a row to match
 * from then on.
 */
package com.calvodex.workflow.builder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.XPathEvaluator;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.approvals.CMApprovalUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeWFProcessor implements ModuleWFProcessor {

    private final Logger logger = Logger.getLogger(ChangeWFProcessor.class.getName());
    /**
     * Shared instance returned by getInstance, created once when the class loads.
     */
    private static ChangeWFProcessor changeWfProc = null;
    /**
     * Set in the static block; if ChangeODAPIUtil.getInstance throws, the error is only logged and
     * this field stays null while class loading still succeeds.
     */
    private static ChangeODAPIUtil chgODUtil;

    static {
        changeWfProc = new ChangeWFProcessor();

        try {
            chgODUtil = ChangeODAPIUtil.getInstance();
        } catch (Exception ex) {
            Logger log = Logger.getLogger(ChangeWFProcessor.class.getName());
            log.log(Level.SEVERE, "Error getting instance of utils" + ex.getMessage());
        }
    }

    public static ModuleWFProcessor getInstance() {
        return changeWfProc;
    }

    /**
     * Private so that getInstance is the only way to obtain the processor.
     */
    private ChangeWFProcessor() {
    }

    @Override
    public void afterStatusUpdate(EntityBeanObject changeBean, Long statusOfNextStage) throws Exception
    {
    	logger.log(Level.INFO, "afterStatusUpdate(), change id:"+changeBean.getId());
    	chgODUtil.checkForClosureMandatoryRules(changeBean, statusOfNextStage, true);
    }

    @Override
    public void handleHistoryOnFailure(Long changeId, String message, String errorCode, String cause, String field) throws Exception
    {
		// The message and the "WF_Error" key are each wrapped in a one-element array to match the
		// history helper's parameters.
		ChangeOldUIUtil.getInstance().addHistoryEntryForFailure(changeId, "WF_EXECUTION_FAILURE", new String[] {message}, "Error in workflow Execution", new String[] {"WF_Error"},errorCode, cause,field);
    }
    @Override
    public HashMap getCurrentStatementAndApprovalIdFromDB(Long changeId, Long statementId, Long approvalId) throws Exception
    {
        DataObject stmtDO = getCurrentStatementDO(changeId);
        // getRow gives the first ChangeWorkflowStatement row in the fetched object, or null when
        // the query matched nothing.
        Row stmtRow = stmtDO.getRow("ChangeWorkflowStatement");
        HashMap changeWFDetails = null;

        if (stmtRow != null) {
            statementId = stmtRow.getLong("STATEMENTID");
            approvalId = stmtRow.getLong("APPROVALID");
            changeWFDetails = new HashMap();
            changeWFDetails.put("stmt", statementId);
            changeWFDetails.put("approval", approvalId);
        }
        else{
            addChangeStatementRow(changeId);
        }
        return changeWFDetails;
    }

    /**
     * Selects every column of the ChangeWorkflowStatement rows whose CHANGEID equals the given id.
     */
    private DataObject getCurrentStatementDO(Long changeId) throws Exception
    {
        SelectQueryImpl changeStmt = new SelectQueryImpl(Table.getTable("ChangeWorkflowStatement"));
        changeStmt.addSelectColumn(Column.getColumn("ChangeWorkflowStatement", "*"));
        Criteria changeCrit = new Criteria(Column.getColumn("ChangeWorkflowStatement", "CHANGEID"), changeId, QueryConstants.EQUAL);
        changeStmt.setCriteria(changeCrit);

        DataObject stmtDO = DataAccessUtil.getInstance().get(changeStmt);

        return stmtDO;
    }

    /**
     * Inserts a tracking row with only CHANGEID set, so a later update by CHANGEID has a row to
     * change.
     */
    private void addChangeStatementRow(Long changeId) throws Exception {
        Row stmtRow = new Row("ChangeWorkflowStatement");
        stmtRow.set("CHANGEID", changeId);

        DataObject DO = DataAccessUtil.getInstance().constructDataObject();
        DO.addRow(stmtRow);
		DataAccessUtil.getInstance().add(DO);
    }

    @Override
    public void updateCurrentStatementAndApprovalId(Long entityId, Long statementId, Long approvalId) throws Exception{
        logger.log(Level.INFO, "updateCurrentStatementAndApprovalId(), entityId:" + entityId + " statementId:"+ statementId);
        UpdateQuery updateQuery = new UpdateQueryImpl("ChangeWorkflowStatement");
        updateQuery.setUpdateColumn("STATEMENTID", statementId);
        updateQuery.setUpdateColumn("APPROVALID", approvalId);
        updateQuery.setCriteria(new Criteria(Column.getColumn("ChangeWorkflowStatement", "CHANGEID"), entityId, QueryConstants.EQUAL));
		DataAccessUtil.getInstance().update(updateQuery);
    }

    @Override
    public Long getStatusIdFromInternalName(String statusInternalName, Long stageId) throws Exception {
        // Takes the id of the first entry in change_statuses; an empty array makes
        // getJSONObject(0) throw a JSONException.
        return ChangeAdminODAPIUtil.getInstance().getChangeStatusJsonFromInternalName(statusInternalName, stageId).getJSONArray("change_statuses").getJSONObject(0).getLong("id");
    }
    @Override
    public JSONObject getDefaultStatusNotificationDetails(Long statusId) throws Exception {
        JSONObject changeStatus = ChangeAdminODAPIUtil.getInstance().getChangeStatus(statusId);
        // getJSONObject throws if the status JSON has no notification_template object.
        return changeStatus.getJSONObject("notification_template");
    }

    @Override
    public void sendMail(EntityBeanObject changeBean, JSONObject notificationContent, List<Long> users, List<String> emails, boolean isStatusNotification, boolean isWfTriggeredStatusNotification) throws Exception {

        final String content = notificationContent.getString("content");
        String subject = notificationContent.getString("subject");

        // Placeholder list that getReplacedString uses to fill subject and content from the change
        // data object.
        ArrayList replaceList = NotificationUtil.getInstance().getReplaceListForChange();
        DataObject dObject = null;
        Long changeId = changeBean.getId();
        String comments = "";
        APIContext.getAPIRequest();
        Long user = null;

        dObject = CMSubmission.getInstance().getChangeDO(changeId);
        String notifyType = null;

        // For status notifications, a workflow-triggered send uses the system user and a localized
        // "by workflow" comment, and any other send uses the current thread's user and the bean's
        // comment. Other notification types take their type from the content and keep a null user
        // and an empty comment.
        if (isStatusNotification) {
            notifyType = "Change_Status";

            if (isWfTriggeredStatusNotification) {
                user = ServiceDeskUtil.getInstance().getSystemUser();
                comments = SDPAPIUtil.getI18NString("sdp.changedetails.comment.byworkflow");
            } else {
                user = MDHThreadLocal.getUserId();
                comments = changeBean.optString("comment");
            }
        } else {
            notifyType = notificationContent.getString("type");
        }

        // Both texts come from the original template strings; the final flag is false for the
        // subject and true for the content.
        subject = ChangeManagementUtil.getInstance().getReplacedString(notificationContent.getString("subject"), dObject, replaceList, comments, user, false);
        String replacedContent = ChangeManagementUtil.getInstance().getReplacedString(notificationContent.getString("content"), dObject, replaceList, comments, user, true);

        // Navigation path for the internal call: the change entity with this id, then its
        // notifications sub-entity.
        LinkedList navInfo = new LinkedList();
        HashMap parent = new HashMap();
        parent.put("entity", changeBean.getEntityOrRelationName());
        parent.put("id", changeId);
        navInfo.add(parent);
        HashMap entityDetails = new HashMap();
        entityDetails.put("entity", "notifications");
        navInfo.add(entityDetails);
        JSONObject input = new JSONObject();
        JSONObject notification = new JSONObject();
        notification.put("type", notifyType);
        notification.put("attachments", new JSONArray());
        input.put("notification", notification);
        // Notifications are always sent from the system user, whatever user triggered them.
        input.put("fromID", ServiceDeskUtil.getInstance().getSystemUser());
        JSONObject conv = null;
        // For example, recipients ["a@x", "b@x"] become "a@x,b@x", which may then be filtered; a
        // null result means nothing is sent and conv stays null.
        String csvEmail = StringUtils.join(emails, ',');
        csvEmail = HdServiceDeskUtil.getInstance().checkForIntelligentNotification(csvEmail, notifyType, "E-Mail");
        if (csvEmail != null) {
            JSONArray to = new JSONArray(csvEmail.split(","));
            // Links are replaced first and the results are then URL-encoded as UTF-8 before they
            // go into the payload.
            Hashtable replacedText = ChangeManagementUtil.getInstance().replaceLink(subject, replacedContent, ServiceDeskUtil.getInstance().getSystemUser(), changeId);
            subject = URLEncoder.encode((String)replacedText.get("subject"), "UTF-8");
            replacedContent = URLEncoder.encode((String)replacedText.get("content"), "UTF-8");
            notification.put("to", to);
            notification.put("description", replacedContent);
            notification.put("title", subject);
            logger.log(Level.INFO, "sendMail(),users:" + users);
            logger.log(Level.FINE, "sendMail(), entityId:" + changeBean.getId() + " email:" + csvEmail);
            conv = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("add", navInfo, input);
        }
        // Only a response whose response_status.status is "failed" raises an error, so a skipped
        // send, with a null conv, returns normally.
        if (conv != null && conv.has("response_status") && conv.getJSONObject("response_status").getString("status").equals("failed")) {
            throw new Exception("Notification sending failed.");
        }
    }

    @Override
    public JSONArray getCABMembers(Long entityId) throws Exception {
        // Builds one {id, email_id} object per ApprovalDetails row of the change's approvals; no
        // rows gives an empty array.
        DataObject approvalsDO = CMApprovalUtil.getInstance().getApprovalsDOForEntity(entityId, "change");
        Iterator<Row> iter = approvalsDO.getRows("ApprovalDetails");
        JSONArray cabs = new JSONArray();

        while (iter.hasNext()) {
            Row row = iter.next();
            JSONObject user = new JSONObject();
            user.put("id", row.get("APPROVERID"));
            user.put("email_id", row.get("EMAIL"));
            cabs.put(user);
        }
        logger.log(Level.FINE, "getCABMembers(), entityId:" + entityId + " cabs:" + cabs);
        return cabs;
    }

    @Override
    public void deleteApprovalLevelsOfAStage(Long changeId, Long stageId) throws Exception
    {
        // Deletes each approval level of the stage by calling the delete API as the system user on
        // the path "<change path>/<changeId>/approval_levels/<levelId>".
        JSONObject approvalLevelResult = CMApprovalUtil.getInstance().getApprovalsForAStage(changeId, stageId);
        JSONArray apprLevels=approvalLevelResult.optJSONArray("approval_levels");
        
        if(!apprLevels.isEmpty())
        {
        	Long approvalId;
       	 	for(Object approvalLevel:apprLevels)
       	 	{
       	 		approvalId=((JSONObject)approvalLevel).getLong("id");
       		 	String url = Entity.getByName("change").getPath()+"/"+changeId+"/"+"approval_levels"+"/"+approvalId;
       		 	SDPAPIUtil.invokeDeleteAPI("change_approval_level", approvalId, url, ServiceDeskUtil.getInstance().getSystemUser(),false, false, true, null);
       	 	}//for ends
        }//if ends
    }
    @Override
    public JSONArray evaluateXPath(EntityBeanObject moduleBean, String xpath) throws Exception
    {
    	// The default evaluation runs first; the fallback below applies only when it found nobody
    	// for a change role path.
    	JSONArray result = ModuleWFProcessor.super.evaluateXPath(moduleBean, xpath);

    	// No users for the role: fall back to the technicians of the role's support groups
    	if (result.isEmpty() && xpath.startsWith("change.roles"))
    	{
    		// String.replace swaps every occurrence of "user", so a role path ending in ".user"
    		// becomes one ending in ".group".
    		String groupXPath = xpath.replace("user", "group");
    		JSONArray groups = XPathEvaluator.evaluate(moduleBean, groupXPath);
    		Long[] groupIds = new Long[groups.length()];

    		for (int i = 0; i < groups.length(); i++)
    		{
    			JSONObject group = groups.getJSONObject(i);
    			groupIds[i] = group.getLong("id");
    		}
    		// Search criteria matching technicians whose support_group.id is any of the collected
    		// group ids, fetched as the system user.
    		JSONObject groupRule = RuleParser.getCriteriaObject("support_group.id", groupIds, 8);
			JSONObject listInfo = new JSONObject().put("search_criteria", groupRule).put("row_count", 100);
			Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
    		// Pages of 100 rows starting at index 1. The loop stops once has_more_rows is false or
    		// after the page at 1001, so at most 11 pages (1, 101, …, 1001), or 1100 technicians,
    		// are added.
    		int startIndex = 1;

    		try {
    		boolean hasMoreRows;
    		do {
    			listInfo.put("start_index", startIndex);
    			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("technician", new JSONObject().put("list_info", listInfo), null, null, null, systemUser, true, false, null, null, null, true);
				JSONObject resultJSON = apiRequest.er.getResultJSON(EntityOperation.GET);
				JSONArray technicians = resultJSON.getJSONArray(apiRequest.entity.getPluralName());
				technicians.forEach(result::put);
				hasMoreRows = resultJSON.getJSONObject("list_info").getBoolean("has_more_rows");
				startIndex+=100;
			} while (hasMoreRows && startIndex <= 1001);
    		} catch (Exception e) {
    			logger.log(Level.INFO, "Exception while fetching users associated to support group.", e);
    		}
    	}
		return result;
    }
    @Override
    public JSONArray getAttachmentsForNotification(EntityBeanObject moduleBean, String notificationType) throws Exception
    {
        JSONArray attachments = null;
        // Returns null unless this is an "approval" notification for a change whose stage internal
        // name is Approval.
        String stage = moduleBean.getJSONObject("stage").getString("internal_name");

        // Context related to change approval notification
        if("approval".equals(notificationType) && stage.equals("Approval")) {
            attachments = new JSONArray();
            logger.log(Level.INFO, "getAttachmentsForNotification(), change id:"+moduleBean.getId());
            // The configured limit is in megabytes and is converted to bytes, so 5 becomes 5 ×
            // 1048576 = 5242880.
            Long allowedSize = Long.valueOf(ServiceDeskUtil.getInstance().getFileAttachmentSize())*1048576L;
            TreeMap<String, HashMap> attchList = AccessTheChange.getInstance().getAllAttachments(moduleBean.getId());
            if(attchList != null) {
                Long totalSize = 0L;

                // Entries arrive in the TreeMap's key order with a running size total. The loop
                // stops at the first attachment that would exceed the limit and drops every later
                // one: with a 10 MB limit and sizes 4, 7 and 1 MB, only the 4 MB file is kept.
                for (Map.Entry<String, HashMap> attachmentEntry : attchList.entrySet()) {
                    HashMap currentAttch = attachmentEntry.getValue();
                    totalSize += (Long) currentAttch.get("Size");

                    if(totalSize > allowedSize) {
                        logger.log(Level.INFO, "getAttachmentsForNotification(), size exceeded");
                        break;
                    }
                    JSONObject attachment = new JSONObject();
                    attachment.put("id", Long.valueOf(attachmentEntry.getKey()));
                    attachments.put(attachment);
                }
            }
        }
        return attachments;
    }
    @Override
    public boolean sendAutomaticRecoMailOrNot() throws Exception{
        // parseBoolean yields true only for "true" in any letter case; a missing or other value
        // means false.
        return Boolean.parseBoolean(ChangeODAPIUtil.getInstance().getChangeConfigParamValue("ChangeApprovals", "SendRecomailAutomatically"));
    }
}
