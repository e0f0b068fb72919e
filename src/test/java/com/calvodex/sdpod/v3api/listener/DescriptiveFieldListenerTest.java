/*
 * Checks that the descriptive-field listener runs release workflows only when a descriptive field
 * is updated, and only the workflows tied to that field. Two post-DB custom triggers are seeded,
 * one per field, each setting release 5 to a different status. Updating the roll_out_plan field
 * moves the release to status 41. Adding a release with a descriptive field and deleting the
 * back_out_plan field must leave that status in place.
 */
package com.calvodex.sdpod.v3api.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.DataStore;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DescriptiveFieldListenerTest {

    @Test
    void updatingAReleaseDescriptiveFieldRunsOnlyTheTriggersOfThatField() {
        DataStore.reset();
        // Shared start of both workflow definitions: a release custom trigger that runs after the
        // database write on update. Only the FIELD and the status action differ.
        String trigger = "MODULE: 'release', TYPE: 'CUSTOM_TRIGGER', INVOCATION: 'POST_DB', OPERATION: 'UPDATE', ";
        // Field 9 is release 5's roll_out_plan, whose workflow 20 sets status 41 in planning.
        // Field 8 is back_out_plan, whose workflow 21 sets status 40 in submission.
        DataStore.load(new JSONObject("{ReleaseStageDefinition: [{STAGEID: 1, INTERNALNAME: 'submission'}, {STAGEID: 2, INTERNALNAME: 'planning'}],"
                + " ReleaseStageBasedStatus: [{STATUSID: 40, STAGEID: 1}, {STATUSID: 41, STAGEID: 2}], ReleaseDetails: [{RELEASEID: 5, TITLE: 'Mail upgrade', STAGEID: 1}],"
                + " ReleaseDescriptiveField: [{ID: 9, RELEASEID: 5, INTERNAL_NAME: 'roll_out_plan', DESCRIPTION: 'v1'}, {ID: 8, RELEASEID: 5, INTERNAL_NAME: 'back_out_plan'}],"
                + " WorkflowDefinition: [{WORKFLOWID: 20, " + trigger + "FIELD: 'roll_out_plan', STATEMENTS: [{id: 1, action: 'status', stage: 'planning', status: 'planned', status_id: 41}]},"
                + "  {WORKFLOWID: 21, " + trigger + "FIELD: 'back_out_plan', STATEMENTS: [{id: 1, action: 'status', stage: 'submission', status: 'open', status_id: 40}]}]}"));

        // Only the description of field 9 changes, from v1 to v2.
        JSONObject input = new JSONObject("{release_descriptive_field: {description: 'v2'}}");
        assertEquals(MessageType.SUCCESS, SDPAPIUtil.invokeAPICall("release_descriptive_field", 9L, EntityOperation.UPDATE, input, null, true, 1L).er.getFinalStatus());

        Row release = DataStore.get("ReleaseDetails", null).getFirstRow("ReleaseDetails");
        // Status 41 shows that workflow 20 ran and workflow 21 did not.
        assertEquals(41L, release.getLong("STATUSID"));
        // The listener runs the triggers on updates only: a release added with a descriptive field is added, and a deleted field is deleted.
        assertEquals(MessageType.SUCCESS, SDPAPIUtil.invokeAddAPI("release", null, new JSONObject("{release: {title: 'New', roll_out_plan: {description: 'v1'}}}"), 1L,
                true, false, false, false, null, false, false).er.getFinalStatus());
        // Deleting field 8 would set status 40 if its workflow ran on delete.
        assertEquals(MessageType.SUCCESS, SDPAPIUtil.invokeAPICall("release_descriptive_field", 8L, EntityOperation.DELETE, null, null, true, 1L).er.getFinalStatus());
        // The status still reads 41, so the delete did not run workflow 21.
        assertEquals(41L, DataStore.get("ReleaseDetails", null).getFirstRow("ReleaseDetails").getLong("STATUSID"));
    }
}
