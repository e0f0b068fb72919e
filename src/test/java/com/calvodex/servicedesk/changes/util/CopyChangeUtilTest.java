/*
 * Copies a change through the /copy convenience operation and inspects the new change and its
 * sub-entities through the v3 API. Before every test the store is rebuilt with change 20 and its
 * roles, descriptive fields, tasks, attachments, downtimes, UAT attachment field and CAB approval
 * level. The attachment files are written under a temporary sd.home so the copy can duplicate them
 * on disk. The first test checks what the copy carries and that the source is unchanged. The
 * second test switches the change to a leaner template with a workflow and checks what is then
 * left out, and that copying a missing change fails.
 */
package com.calvodex.servicedesk.changes.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataStore;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CopyChangeUtilTest {

    /**
     * JUnit makes a new temporary directory for each test, so files written by one copy never
     * reach another test.
     */
    @TempDir
    Path home;

    @AfterEach
    void leaveHome() {
        // sd.home is cleared after each test so later tests don't resolve attachment paths into a
        // deleted temp directory.
        System.clearProperty("sd.home");
    }

    @BeforeEach
    void seed() throws Exception {
        System.setProperty("sd.home", home.toString());
        // Each file path matches an Attachment row's PATH under fileAttachments, so the copy finds
        // real files to duplicate.
        for (String file : new String[] {"change/20/plan.txt", "change_task/41/log.txt", "change_attachment_field/50/test.txt"}) {
            // Parent directories must exist before writeString, or it fails.
            Files.createDirectories(home.resolve("fileAttachments/" + file).getParent());
            Files.writeString(home.resolve("fileAttachments/" + file), "notes");
        }
        DataStore.reset();
        // Template 5 lists roles, checklist and two UDFs but not workflow. Template 6 lists
        // workflow but not roles, checklist or any UDF. Approver 11 is the only CAB member.
        DataStore.load(new JSONObject("{AaaUser: [{USER_ID: 10, FIRST_NAME: 'Tess'}, {USER_ID: 11, FIRST_NAME: 'Carl'}, {USER_ID: 12, FIRST_NAME: 'Nick'}],"
                + " CABMember: [{CABID: 1, USERID: 11}], QueueDefinition: [{QUEUEID: 30, QUEUENAME: 'Mail team'}],"
                + " ChangeTemplate: [{TEMPLATEID: 5, FIELDS: 'title, roles, template, impact_details, roll_out_plan, back_out_plan, checklist, udf_char1, udf_date1'},"
                + "  {TEMPLATEID: 6, FIELDS: 'title, template, workflow, impact_details, roll_out_plan, back_out_plan'}],"
                + " ChangeDetails: [{CHANGEID: 20, TITLE: 'Upgrade mail', TEMPLATEID: 5, UDFFIELDS: {udf_char1: 'rack 4', udf_date1: 99, udf_long9: 7}}],"
                + " ChangeDescriptiveField: [{CHANGEID: 20, INTERNAL_NAME: 'impact_details', DESCRIPTION: 'mail down'}, {CHANGEID: 20, INTERNAL_NAME: 'roll_out_plan'},"
                + "  {CHANGEID: 20, INTERNAL_NAME: 'back_out_plan'}, {CHANGEID: 20, INTERNAL_NAME: 'checklist'}],"
                + " ChangeRole: [{CHANGEID: 20, ROLEID: 1, USERID: 10}, {CHANGEID: 20, ROLEID: 2, GROUPID: 30}],"
                + " ChangeTask: [{TASKID: 40, CHANGEID: 20, TITLE: 'Back up'}, {TASKID: 41, CHANGEID: 20, TITLE: 'Patch'}],"
                + " Attachment: [{MODULE: 'change', ENTITYID: 20, NAME: 'plan.txt', PATH: 'fileAttachments/change/20/plan.txt', ATTACHMENTSIZE: 5, CONTENTTYPE: 'text/plain'},"
                + "  {MODULE: 'change_task', ENTITYID: 41, NAME: 'log.txt', PATH: 'fileAttachments/change_task/41/log.txt', ATTACHMENTSIZE: 5, CONTENTTYPE: 'text/plain'},"
                + "  {MODULE: 'change_attachment_field', ENTITYID: 50, NAME: 'test.txt', PATH: 'fileAttachments/change_attachment_field/50/test.txt', ATTACHMENTSIZE: 5, CONTENTTYPE: 'text/plain'}],"
                + " ChangeAttachmentField: [{ID: 50, CHANGEID: 20, STAGEID: 5, NAME: 'UAT Test Plan', INTERNAL_NAME: 'uat_testplan', HAS_ATTACHMENTS: true}],"
                + " ChangeDowntime: [{CHANGEID: 20, DESCRIPTION: 'Mail off for an hour', STAGEID: 4}, {CHANGEID: 20, DESCRIPTION: 'DNS switch'}],"
                + " ChangeApprovalLevel: [{ID: 60, CHANGEID: 20, NAME: 'CAB', STAGEID: 3, RULE: {type: 'all'}, DELETED: false}],"
                + " ApprovalDetails: [{LEVELID: 60, APPROVERID: 11, DELETED: false}, {LEVELID: 60, APPROVERID: 12, DELETED: false}]}"));
    }

    @Test
    void copyCarriesTheTemplatesFieldsTasksAttachmentsPlanningDowntimesUatTestPlanAndCabApprovalsAndLeavesTheSourceAlone() throws Exception {
        // Read before copying so the last assertions can check that the source has not changed at
        // all.
        JSONObject source = get("change", 20L);

        JSONObject result = copy(20L);
        assertEquals("success", result.getJSONObject("response_status").getString("status"));
        // The new change's id comes from the ADD result and is used for every lookup below.
        long copyId = result.getJSONObject("change").getLong("id");

        JSONObject copy = get("change", copyId);
        assertEquals("Upgrade mail", copy.getString("title"));
        // similar checks exact equality, so only udf_char1 is carried: udf_long9, absent from
        // template 5, and udf_date1 are both left out.
        assertTrue(new JSONObject("{udf_char1: 'rack 4'}").similar(copy.getJSONObject("udf_fields")));
        // The first role is a user, 10, and the second a group, 30; values takes whichever of the
        // two keys each role has.
        assertEquals(List.of("10", "30"), values(copy.getJSONArray("roles"), "user", "group"));
        assertEquals("mail down", copy.getJSONObject("impact_details").getString("description"));
        assertEquals(List.of("plan.txt"), values(copy.getJSONArray("attachments"), "name"));
        // The file is duplicated into a folder named after the copy's id, not only referenced.
        assertTrue(new File(home.toFile(), "fileAttachments/change/" + copyId + "/plan.txt").exists());
        JSONArray tasks = list("change_task", "/changes/" + copyId + "/tasks");
        assertEquals(List.of("Back up", "Patch"), values(tasks, "title"));
        // The second task, Patch (source task 41), keeps its attachment log.txt.
        assertEquals(List.of("log.txt"), values(tasks.getJSONObject(1).getJSONArray("attachments"), "name"));
        JSONArray downtimes = list("change_downtime", "/changes/" + copyId + "/downtimes");
        assertEquals(List.of("Mail off for an hour", "DNS switch"), values(downtimes, "description"));
        // Both downtimes land in stage 2, whatever stage they had in the source (4, or none).
        assertEquals(List.of("2", "2"), values(downtimes, "stage"));
        JSONArray uatFields = list("change_attachment_field", "/changes/" + copyId + "/attachment_fields");
        assertEquals(List.of("uat_testplan"), values(uatFields, "internal_name"));
        assertEquals(List.of("test.txt"), values(uatFields.getJSONObject(0).getJSONArray("attachments"), "name"));
        // The attachment field's file comes with it and the flag stays set.
        assertTrue(uatFields.getJSONObject(0).getBoolean("has_attachments"));
        JSONArray levels = list("change_approval_level", "/changes/" + copyId + "/approval_levels");
        assertEquals(1, levels.length());
        // Of the two approvers only 11, the CAB member, is carried into the copy's single level.
        assertEquals(List.of("11"), values(levels.getJSONObject(0).getJSONArray("approvals"), "approver"));

        // The source change and its tasks and approvals are unchanged after the copy.
        assertTrue(source.similar(get("change", 20L)));
        assertEquals(2, list("change_task", "/changes/20/tasks").length());
        assertEquals(2, list("change_approval_level", "/changes/20/approval_levels").getJSONObject(0).getJSONArray("approvals").length());
    }

    @Test
    void aLeanerTemplateOrAWorkflowLeavesPartsOutAndAMissingChangeFails() throws Exception {
        // Template 6 drops roles, checklist and UDFs, and adds workflow 7.
        SDPAPIUtil.getJSONObjectForEntity("change", 20L, EntityOperation.UPDATE, new JSONObject("{template: {id: 6}, workflow: {id: 7}}"), null, true, null);
        DataStore.delete("ChangeAttachmentField", null); // an empty UAT test plan: the copy of the copy still works

        long copyId = copy(20L).getJSONObject("change").getLong("id");

        JSONObject copy = get("change", copyId);
        // Roles, checklist and UDFs are all missing from template 6, so the copy has none;
        // back_out_plan stays because template 6 lists it.
        assertTrue(copy.getJSONArray("roles").isEmpty());
        assertEquals(List.of(false, true), List.of(copy.has("checklist"), copy.has("back_out_plan")));
        assertTrue(copy.getJSONObject("udf_fields").isEmpty());
        assertEquals("7", copy.getJSONObject("workflow").getString("id"));
        // Tasks are copied even under the leaner template.
        assertEquals(2, list("change_task", "/changes/" + copyId + "/tasks").length());
        // With a workflow set, the copy has no approval levels.
        assertTrue(list("change_approval_level", "/changes/" + copyId + "/approval_levels").isEmpty());
        // Copying the copy must also succeed, even with an empty UAT test plan.
        assertEquals("success", copy(copyId).getJSONObject("response_status").getString("status"));

        // A missing change fails with a message naming the requested id, 999.
        JSONObject status = copy(999L).getJSONObject("response_status");
        assertEquals("failed", status.getString("status"));
        assertTrue(status.getJSONArray("messages").getJSONObject(0).getString("message").contains("999"));
    }

    private static JSONObject copy(Long changeId) {
        // An empty input is sent, so the copy takes everything from the source; the ADD result
        // holds response_status and, on success, the new change.
        return SDPAPIUtil.invokeConvenienceOperation("change", changeId, "/changes/" + changeId + "/copy", EntityOperation.ADD, new JSONObject(), 2L, null, null,
                false, false, false, false, null, false).er.getResultJSON(EntityOperation.ADD);
    }

    private static JSONObject get(String entity, Long id) throws Exception {
        return SDPAPIUtil.getJSONObjectForEntity(entity, id, EntityOperation.GET, null, null, true, null);
    }

    private static JSONArray list(String entity, String path) throws Exception {
        // row_count 100 is well above the few rows seeded here, so one call returns all of them.
        return SDPAPIUtil.getJSONArrayForEntity(entity, new JSONObject().put("row_count", 100), path, true, false);
    }

    /** Each record's first present key: a plain value, or the id of a looked-up record. */
    private static List<String> values(JSONArray records, String... keys) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            for (String key : keys) {
                // opt gives null for an absent key, so the next key is tried.
                Object value = records.getJSONObject(i).opt(key);
                if (value != null) {
                    // A looked-up record is reduced to its id, for example a role's user {id: 10}
                    // becomes "10".
                    values.add(value instanceof JSONObject ? ((JSONObject) value).getString("id") : value.toString());
                    // The break keeps at most one value per record, and a record with none of the
                    // keys adds nothing.
                    break;
                }
            }
        }
        return values;
    }
}
