/*
 * Runs a two-statement release workflow through WorkflowProcessor over an in-memory DataStore and
 * checks its effects on release 5. The test expects the status statement to move the release to
 * planning and mail the filled template to the release's role user. It expects the approval
 * statement to replace only the approval level at its own stage, and the run to wait there on
 * statement 2. A second, direct execute with a stage that no ReleaseStageDefinition row names is
 * then expected to be logged as a failure in ReleaseHistory.
 */
package com.calvodex.workflow.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataStore;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReleaseWFProcessorTest {

    @BeforeEach
    void seed() {
        DataStore.reset();
        // Release 5 starts at stage 1 ('submission'), and user 10, Tess, holds role 51 on it.
        // Status 41 'Planned' belongs to stage 2. Level 60 sits at stage 2, the planning stage
        // both statements name, and level 61 sits at stage 1.
        DataStore.load(new JSONObject("{AaaUser: [{USER_ID: 10, FIRST_NAME: 'Tess', EMAILID: 'tess@example.com'}],"
                + " ReleaseStageDefinition: [{STAGEID: 1, NAME: 'Submission', INTERNALNAME: 'submission'}, {STAGEID: 2, NAME: 'Planning', INTERNALNAME: 'planning'}],"
                + " ReleaseStageBasedStatus: [{STATUSID: 41, STAGEID: 2, NAME: 'Planned', NOTIFICATIONTEMPLATE: {subject: 'Release $ReleaseId: $Status', content: '$Title is in $Stage'}}],"
                + " ReleaseDetails: [{RELEASEID: 5, TITLE: 'Mail upgrade', STAGEID: 1, WORKFLOWID: 7}], ReleaseToReleaseRole: [{RELEASEID: 5, ROLEID: 51, USERID: 10}],"
                + " ReleaseApprovalLevel: [{ID: 60, RELEASEID: 5, STAGEID: 2, NAME: 'old'}, {ID: 61, RELEASEID: 5, STAGEID: 1, NAME: 'kept'}],"
                + " WorkflowDefinition: [{WORKFLOWID: 7, STATEMENTS: [{id: 1, action: 'status', stage: 'planning', status: 'planned', status_id: 41, notify: ['release.roles.user']},"
                + "   {id: 2, action: 'approval', stage: 'planning', approvers: ['release.roles.user'], subject: 'Approve $Title', content: 'Approve'}]}]}"));
    }

    @Test
    void theWorkflowMovesTheReleaseMailsTheStatusWaitsOnANewApprovalLevelAndRecordsAFailure() throws Exception {
        WorkflowProcessor.getInstance().exectuteStatements(release(), false, false, false);

        Row release = DataStore.get("ReleaseDetails", null).getFirstRow("ReleaseDetails");
        // Statement 1 names stage 'planning' (stage 2) and status_id 41.
        assertEquals(List.of(2L, 41L), List.of(release.getLong("STAGEID"), release.getLong("STATUSID")));
        // The first outbox row is expected to be the status mail. $ReleaseId 5 and $Status
        // 'Planned' fill the subject, and $Title and $Stage give 'Mail upgrade is in Planning',
        // using the stage's NAME rather than the 'planning' the statement uses. Tess is reached
        // through release.roles.user.
        Row mail = DataStore.get("MailOutbox", null).getFirstRow("MailOutbox");
        assertEquals(List.of("Release 5: Planned", "Mail upgrade is in Planning", "tess@example.com"), List.of(mail.get("SUBJECT"), mail.get("CONTENT"), mail.get("TOADDRESS")));

        // Only the level at the approval's stage, 60 at stage 2, is expected to be replaced; level
        // 61 at stage 1 stays with its name.
        assertNull(level("ID", 60L));
        assertEquals("kept", level("ID", 61L).get("NAME"));
        // The run is expected to wait on statement 2 and on the new level now at stage 2.
        HashMap current = ReleaseWFProcessor.getInstance().getCurrentStatementAndApprovalIdFromDB(5L, null, null);
        assertEquals(2L, current.get("stmt"));
        assertEquals(level("STAGEID", 2L).getLong("ID"), current.get("approval"));

        // Runs a one-statement array directly on the re-read release; neither stage 'deployment'
        // nor status 'done' is defined in the seed.
        WorkflowProcessor.getInstance().execute(release(), new JSONArray("[{id: 1, action: 'status', stage: 'deployment', status: 'done'}]"), false);

        // The failure is expected in ReleaseHistory with error code 4001 as a string and 'stage'
        // as the field at fault.
        Row history = DataStore.get("ReleaseHistory", null).getFirstRow("ReleaseHistory");
        assertEquals(List.of("WF_EXECUTION_FAILURE", "4001", "stage"), List.of(history.get("OPERATION"), history.get("ERRORCODE"), history.get("FIELD")));
    }

    /**
     * Reads release 5 with GET; it is called again for the second run, after the first run has
     * changed the release's stage and status.
     */
    private static EntityBeanObject release() throws Exception {
        return (EntityBeanObject) SDPAPIUtil.getJSONObjectForEntity("release", 5L, EntityOperation.GET, null, null, true, null);
    }

    /**
     * Finds the first ReleaseApprovalLevel row whose given column equals the value.
     */
    private static Row level(String column, Long value) {
        return DataStore.get("ReleaseApprovalLevel", new Criteria(Column.getColumn("ReleaseApprovalLevel", column), value, QueryConstants.EQUAL)).getFirstRow("ReleaseApprovalLevel");
    }
}
