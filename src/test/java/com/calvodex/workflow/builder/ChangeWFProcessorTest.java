/*
 * Runs a three-statement change workflow through WorkflowProcessor over an in-memory DataStore and
 * checks its effects on change 20. The first test expects the status statement to move the change
 * and mail its notification template to the technicians of the change's role group. It expects the
 * approval statement to replace the approval level at its stage and mail the approvers, and the
 * run to stop there with statement 2 and the new level recorded as current. The second test starts
 * from statement 2 with no description on the change. It expects the closing status step to fail a
 * closure rule, be logged to ChangeHistory and leave the change where it was.
 */
package com.calvodex.workflow.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataStore;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ChangeWFProcessorTest {

    @BeforeEach
    void seed() {
        DataStore.reset();
        // Change 20 begins at stage 1 with no description; its role has group 30, whose only
        // technician is Tom (12), and Tess (10) is its requester. Level 61 at stage 2 already has
        // Carl as approver, and level 60 sits at stage 3. Only stage 7 has a closure rule, making
        // description mandatory, and status 72 ('completed') is on stage 7.
        DataStore.load(new JSONObject("{AaaUser: [{USER_ID: 10, FIRST_NAME: 'Tess', EMAILID: 'tess@example.com'},"
                + "  {USER_ID: 11, FIRST_NAME: 'Carl', EMAILID: 'carl@example.com'}, {USER_ID: 12, FIRST_NAME: 'Tom', EMAILID: 'tom@example.com'}],"
                + " QueueDefinition: [{QUEUEID: 30, QUEUENAME: 'Network'}], Queue_Technician: [{QUEUEID: 30, TECHNICIANID: 12}],"
                + " ChangeStatusDefinition: [{STATUSID: 70, STAGEID: 4, INTERNALNAME: 'in_progress', NAME: 'In Progress',"
                + "   NOTIFICATIONTEMPLATE: {subject: 'Change $ChangeId: $Status', content: '$Title is in $Stage. $Comments'}},"
                + "  {STATUSID: 71, STAGEID: 4, INTERNALNAME: 'Approved', NAME: 'Approved'}, {STATUSID: 72, STAGEID: 7, INTERNALNAME: 'completed', NAME: 'Completed'}],"
                + " ChangeDetails: [{CHANGEID: 20, TITLE: 'Upgrade mail', REQUESTERID: 10, STAGEID: 1, WORKFLOWID: 7}],"
                + " ChangeRole: [{CHANGEID: 20, ROLEID: 1, GROUPID: 30}],"
                + " ChangeApprovalLevel: [{ID: 60, CHANGEID: 20, STAGEID: 3, NAME: 'old', DELETED: false}, {ID: 61, CHANGEID: 20, STAGEID: 2, NAME: 'plan', DELETED: false}],"
                + " ApprovalDetails: [{LEVELID: 61, APPROVERID: 11, EMAIL: 'carl@example.com', DELETED: false}],"
                + " GlobalConfig: [{CATEGORY: 'ChangeApprovals', PARAMETER: 'SendRecomailAutomatically', PARAMVALUE: 'true'}],"
                + " ChangeClosureRules: [{STAGEID: 7, FIELDNAME: 'description', ISMANDATORY: true}],"
                + " WorkflowDefinition: [{WORKFLOWID: 7, STATEMENTS: [{id: 1, action: 'status', stage: 'Implementation', status: 'in_progress', notify: ['change.roles.user']},"
                + "   {id: 2, action: 'approval', stage: 'Approval', approvers: ['change.change_requester'], subject: 'Approve $Title', content: 'Approve $ChangeId'},"
                + "   {id: 3, action: 'status', stage: 'Close', status: 'completed'}]}]}"));
    }

    @Test
    void theWorkflowMovesTheChangeMailsTheStatusAndWaitsOnANewApprovalLevel() throws Exception {
        WorkflowProcessor.getInstance().exectuteStatements(change(), false, false, false);

        Row change = DataStore.get("ChangeDetails", null).getFirstRow("ChangeDetails");
        // Statement 1's status 'in_progress' is status 70 on stage 4; the status staying 70 rather
        // than 72 also shows statement 3 has not run.
        assertEquals(70L, change.getLong("STATUSID"));
        assertEquals(4L, change.getLong("STAGEID"));
        // Template worked through: $ChangeId gives 20 and $Status gives 'In Progress' in the
        // subject; $Title gives 'Upgrade mail', $Stage 'Implementation' and $Comments 'Changed by
        // the workflow' in the content. The only recipient is Tom, the technician reached through
        // the change's role group 30.
        Row statusMail = mail("Change 20: In Progress");
        assertEquals("tom@example.com", statusMail.get("TOADDRESS"));
        assertEquals("Upgrade mail is in Implementation. Changed by the workflow", statusMail.get("CONTENT"));

        // Level 60 sat at stage 3, the stage the approval statement is expected to use, and must
        // be gone.
        assertNull(DataStore.get("ChangeApprovalLevel", new Criteria(Column.getColumn("ChangeApprovalLevel", "ID"), 60L, QueryConstants.EQUAL)).getFirstRow("ChangeApprovalLevel"));
        // The level found at stage 3 is then the new one the approval statement created.
        Row level = DataStore.get("ChangeApprovalLevel", new Criteria(Column.getColumn("ChangeApprovalLevel", "STAGEID"), 3L, QueryConstants.EQUAL)).getFirstRow("ChangeApprovalLevel");
        // Subject 'Approve $Title' becomes 'Approve Upgrade mail'. Recipients are Carl's and
        // Tess's addresses (Tess being the requester that change.change_requester names),
        // comma-joined in that order with no space.
        assertEquals("carl@example.com,tess@example.com", mail("Approve Upgrade mail").get("TOADDRESS"));

        // The run is expected to stop at the approval, so the stored position is statement 2
        // waiting on the new level's id.
        HashMap current = ChangeWFProcessor.getInstance().getCurrentStatementAndApprovalIdFromDB(20L, null, null);
        assertEquals(2L, current.get("stmt"));
        assertEquals(level.getLong("ID"), current.get("approval"));
    }

    @Test
    void aStatusStepThatBreaksAClosureRuleIsWrittenToHistoryAndUndone() throws Exception {
        // Marks statement 2 as reached for change 20, so the run is expected to resume after the
        // approval, at statement 3, which sets status 'completed' on stage 7.
        DataStore.load(new JSONObject("{ChangeWorkflowStatement: [{CHANGEID: 20, STATEMENTID: 2}]}"));
        // Puts the change at stage 4, status 70 first, so the assertions can show that the failing
        // step left it there.
        SDPAPIUtil.getJSONObjectForEntity("change", 20L, EntityOperation.UPDATE, new JSONObject("{stage: {id: 4}, status: {id: 70}}"), null, true, null);
        WorkflowProcessor.getInstance().exectuteStatements(change(), false, false, false);

        Row change = DataStore.get("ChangeDetails", null).getFirstRow("ChangeDetails");
        // Had statement 3 gone through, the change would be at stage 7 with status 72.
        assertEquals(4L, change.getLong("STAGEID"));
        assertEquals(70L, change.getLong("STATUSID"));

        // The failure is expected as a ChangeHistory row with operation WF_EXECUTION_FAILURE,
        // error code 4012 as a string, the missing field's name and a message starting 'Mandatory
        // field missing'. Stage 7's closure rule needs a description, and change 20 has none.
        Row history = DataStore.get("ChangeHistory", null).getFirstRow("ChangeHistory");
        assertEquals("WF_EXECUTION_FAILURE", history.get("OPERATION"));
        assertEquals("4012", history.get("ERRORCODE"));
        assertEquals("description", history.get("FIELD"));
        assertTrue(history.getString("MESSAGE").startsWith("Mandatory field missing"));
    }

    /**
     * Reads change 20 as an entity bean with GET; the second test calls it after its UPDATE, so
     * that bean is expected to carry stage 4 and status 70.
     */
    private static EntityBeanObject change() throws Exception {
        return (EntityBeanObject) SDPAPIUtil.getJSONObjectForEntity("change", 20L, EntityOperation.GET, null, null, true, null);
    }

    /**
     * Finds the outbox mail whose subject equals the given one exactly; the status and approval
     * mails are told apart only by subject.
     */
    private static Row mail(String subject) {
        return DataStore.get("MailOutbox", new Criteria(Column.getColumn("MailOutbox", "SUBJECT"), subject, QueryConstants.EQUAL)).getFirstRow("MailOutbox");
    }
}
