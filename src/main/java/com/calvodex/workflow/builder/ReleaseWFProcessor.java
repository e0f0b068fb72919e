/*
 * Runs the same workflow hooks for release records, tracking each release's current statement and
 * approval in the ReleaseWorkflowStatement table keyed by RELEASEID.
 * getCurrentStatementAndApprovalIdFromDB inserts that row on first use, and
 * updateCurrentStatementAndApprovalId later overwrites it. Notifications are filled in and sent
 * through ReleaseUtil rather than an API call. Several hooks are inert here: afterStatusUpdate
 * does nothing, getStatusIdFromInternalName returns null and getCABMembers returns an empty array.
 * The single instance is built in the static block and handed out by getInstance.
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
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseWFProcessor implements ModuleWFProcessor {

    /**
     * Shared instance returned by getInstance, created once when the class loads.
     */
    private static ReleaseWFProcessor releaseWfProc = null;

    static {
        releaseWfProc = new ReleaseWFProcessor();
    }

    public static ModuleWFProcessor getInstance() {
        return releaseWfProc;
    }

    private ReleaseWFProcessor() {
    }

    @Override
    public void afterStatusUpdate(EntityBeanObject releaseBean, Long statusOfNextStage) throws Exception
    {
    }

    @Override
    public void handleHistoryOnFailure(Long releaseId, String message, String errorCode, String cause, String field) throws Exception
    {
        // Unlike the change version, the message and the "WF_Error" key are passed as plain
        // strings.
        ReleaseUtil.getInstance().addHistoryEntryForFailure(releaseId, "WF_EXECUTION_FAILURE",message, "Error in workflow Execution", "WF_Error",errorCode,cause, field);
    }

    @Override
    public HashMap getCurrentStatementAndApprovalIdFromDB(Long releaseId, Long statementId, Long approvalId) throws Exception
    {
        DataObject stmtDO = getCurrentStatementDO(releaseId);
        Row stmtRow = stmtDO.getRow("ReleaseWorkflowStatement");
        HashMap releaseWFDetails = null;

        if (stmtRow != null) {
            statementId = stmtRow.getLong("STATEMENTID");
            approvalId = stmtRow.getLong("APPROVALID");
            releaseWFDetails = new HashMap();
            releaseWFDetails.put("stmt", statementId);
            releaseWFDetails.put("approval", approvalId);
        }
        else{
            addReleaseStatementRow(releaseId);
        }
        return releaseWFDetails;
    }

    /**
     * Selects every column of the ReleaseWorkflowStatement rows whose RELEASEID equals the given
     * id.
     */
    private DataObject getCurrentStatementDO(Long releaseId) throws Exception
    {
        SelectQueryImpl releaseStmt = new SelectQueryImpl(Table.getTable("ReleaseWorkflowStatement"));
        releaseStmt.addSelectColumn(Column.getColumn("ReleaseWorkflowStatement", "*"));
        Criteria releaseCrit = new Criteria(Column.getColumn("ReleaseWorkflowStatement", "RELEASEID"), releaseId, QueryConstants.EQUAL);
        releaseStmt.setCriteria(releaseCrit);

        DataObject stmtDO = DataAccessUtil.getInstance().get(releaseStmt);

        return stmtDO;
    }

    /**
     * Inserts a tracking row with only RELEASEID set, so later updates by RELEASEID find a row.
     */
    private void addReleaseStatementRow(Long releaseId) throws Exception {
        Row stmtRow = new Row("ReleaseWorkflowStatement");
        stmtRow.set("RELEASEID", releaseId);

        DataObject DO = DataAccessUtil.getInstance().constructDataObject();
        DO.addRow(stmtRow);
		DataAccessUtil.getInstance().add(DO);
    }

    @Override
    public void updateCurrentStatementAndApprovalId(Long entityId, Long statementId, Long approvalId) throws Exception{
        UpdateQuery updateQuery = new UpdateQueryImpl("ReleaseWorkflowStatement");
        updateQuery.setUpdateColumn("STATEMENTID", statementId);
        updateQuery.setUpdateColumn("APPROVALID", approvalId);
        updateQuery.setCriteria(new Criteria(Column.getColumn("ReleaseWorkflowStatement", "RELEASEID"), entityId, QueryConstants.EQUAL));
		DataAccessUtil.getInstance().update(updateQuery);
    }

    @Override
    public Long getStatusIdFromInternalName(String statusInternalName, Long stageId) throws Exception {
       // Release statuses are not resolved from internal names; callers always receive null.
       return null;
    }
    @Override
    public JSONObject getDefaultStatusNotificationDetails(Long statusId) throws Exception {
        JSONObject statusObj = ReleaseAdminUtil.getInstance().getStatusDetails(statusId, false);
        // getJSONObject throws if the status details have no notification_template object.
        return statusObj.getJSONObject("notification_template");
    }

    @Override
    public void sendMail(EntityBeanObject releaseBean, JSONObject notificationContent, List<Long> users, List<String> emails, boolean isStatusNotification, boolean isWfTriggeredStatusNotification) throws Exception {

        // ReleaseUtil fills the template placeholders. optString then yields an empty string for a
        // missing subject or description.
        JSONObject replacedNotifyContent = ReleaseUtil.getInstance().getReleaseNotificationContent(releaseBean, notificationContent.getString("subject"), notificationContent.getString("content"));
        String subject = replacedNotifyContent.optString("subject");
        String content = replacedNotifyContent.optString("description");
        // Status notifications use the fixed type "Release_Status"; other notifications take the
        // type from the content.
        String notifyType = isStatusNotification ? "Release_Status" : notificationContent.getString("type");
        // Recipients are joined with commas, for example ["a@x", "b@x"] becomes "a@x,b@x", and the
        // system user is passed as the sender.
        ReleaseUtil.getInstance().notify(releaseBean.getId(), String.join(",", emails), null, subject, content, ServiceDeskUtil.getInstance().getSystemUser(), notifyType, "E-Mail");
    }

    @Override
    public JSONArray getCABMembers(Long entityId) throws Exception {
        // Releases report no approver members, so callers always get an empty array.
        return new JSONArray();
    }

    @Override
    public boolean sendAutomaticRecoMailOrNot() throws Exception{
        // parseBoolean yields true only for "true" in any letter case; a missing or other value
        // means false.
        return Boolean.parseBoolean(ReleaseUtil.getInstance().getReleaseConfig("ReleaseApprovals", "SendRecomailAutomatically"));
    }
    
    @Override
    public void deleteApprovalLevelsOfAStage(Long releaseID, Long stageID) throws Exception
    {
    	// Each approval level of the stage is deleted through the delete API as the system user on
    	// the path "<release path>/<releaseId>/approval_levels/<levelId>".
    	JSONArray approvalLevels = ReleaseUtil.getInstance().getApprovalsForAStage(releaseID, stageID).optJSONArray("approval_levels");

    	for (Object approvalLevel : approvalLevels)
    	{
    		long approvalID = ((JSONObject) approvalLevel).getLong("id");
    		String url = Entity.getByName("release").getPath()+"/"+releaseID+"/"+"approval_levels"+"/"+approvalID;
    	 	SDPAPIUtil.invokeDeleteAPI("release_approval_level", approvalID, url, ServiceDeskUtil.getInstance().getSystemUser(), false, false, true, null);
    	}
    }
}
