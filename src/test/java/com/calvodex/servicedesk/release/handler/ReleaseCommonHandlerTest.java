/*
 * Calls release convenience operations and metainfo through the v3 API and checks the answers,
 * which follow from the seeded stages, roles, permissions, templates and notifications. Every call
 * goes through the call helper as a GET. Users with a role on release 5 get per-stage permissions,
 * rendered templates and conversations; a user without a role, an unknown operation and an unknown
 * release each fail with their own status.
 */
package com.calvodex.servicedesk.release.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataStore;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReleaseCommonHandlerTest {

    @BeforeEach
    void seed() {
        DataStore.reset();
        // User 10 holds role 51 on release 5, which may view and edit in submission but only view
        // in planning. User 11 has no role on release 5.
        DataStore.load(new JSONObject("{ReleaseStageDefinition: [{STAGEID: 1, INTERNALNAME: 'submission'}, {STAGEID: 2, INTERNALNAME: 'planning'}],"
                + " ReleaseRoleDefinition: [{ROLEID: 50, NAME: 'Manager', PROMINENT: true, USERTYPE: 'SDRM'}, {ROLEID: 51, NAME: 'QA', USERTYPE: 'ST'}],"
                + " ReleaseDetails: [{RELEASEID: 5, TITLE: 'Mail & more', STAGEID: 1}], ReleaseToReleaseRole: [{RELEASEID: 5, ROLEID: 51, USERID: 10}],"
                + " ReleaseRolePermission: [{ROLEID: 51, STAGEID: 1, VIEW: true, EDIT: true}, {ROLEID: 51, STAGEID: 2, VIEW: true}],"
                + " ModuleNotificationTemplate: [{TEMPLATEID: 70, MODULE: 'release', TYPE: 'custom', NAME: 'Heads-up', SUBJECT: 'Release $ReleaseId', CONTENT: '<p>$Title</p>'}],"
                + " ReleaseNotification: [{RELEASEID: 5, TITLE: 'Planned'}, {RELEASEID: 6, TITLE: 'Other'}]}"));
    }

    private static JSONObject call(String path, Long userId, String param, String input) {
        // The id comes from the third segment of the path when it is numeric:
        // "/releases/5/get_permissions".split("/") gives "", "releases", "5", so the id is 5,
        // while "/releases/metainfo" gives the id null.
        return SDPAPIUtil.invokeConvenienceOperation("release", path.split("/")[2].matches("\\d+") ? Long.valueOf(path.split("/")[2]) : null, path, EntityOperation.GET, input == null ? null : new JSONObject(input),
                userId, param, null, false, false, false, false, null, false).er.getResultJSON(EntityOperation.GET);
    }

    @Test
    void convenienceOperationsAnswerFromTheReleaseForAUserItsRolesPermit() {
        // Built from role 51's two permission rows: planning has no edit flag, so edit comes back
        // false.
        assertTrue(new JSONObject("{planning: {view: true, edit: false}, submission: {view: true, edit: true}}")
                .similar(call("/releases/5/get_permissions", 10L, null, null).getJSONObject("get_permissions")));
        assertEquals(true, call("/releases/5/get_properties", 10L, null, null).getJSONObject("release").getBoolean("submission_edit"));
        // User 11 has no role on release 5, so the properties call is refused with status code
        // 4002.
        assertEquals(4002, call("/releases/5/get_properties", 11L, null, null).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));

        // Template 70 with release 5 fills $ReleaseId with 5 and $Title with the title,
        // HTML-escaped. JSONObject.toString writes "</" as "<\/".
        assertEquals("{\"subject\":\"Release 5\",\"description\":\"<p>Mail &amp; more<\\/p>\"}",
                call("/releases/5/notification_templates", 10L, "70", null).getJSONObject("notification_templates").toString());
        // Without a template id, the module and type in the input filter the templates to list.
        assertEquals("Heads-up", call("/releases/5/notification_templates", 10L, null, "{notification_template: {module: 'release', type: 'custom'}}")
                .getJSONArray("notification_templates").getJSONObject(0).getString("name"));
        JSONArray conversations = call("/releases/5/conversations", 10L, null, null).getJSONArray("conversations");
        // Only release 5's notification is listed, not release 6's.
        assertEquals(List.of(1, "Planned"), List.of(conversations.length(), conversations.getJSONObject(0).getString("title")));
        // An unknown operation name fails.
        assertEquals("failed", call("/releases/5/explode", 10L, null, null).getJSONObject("response_status").getString("status"));
        // Release 999 is not seeded, and the call fails with status code 4007.
        assertEquals(4007, call("/releases/999/get_permissions", 1L, null, null).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
    }

    @Test
    void metainfoCarriesTheRolesAttachmentFieldsAndDescriptiveSubFields() {
        // The fieldupdate context is passed as input to the metainfo call, which has no release
        // id.
        JSONObject fields = call("/releases/metainfo", 1L, null, "{context: 'fieldupdate'}").getJSONObject("metainfo").getJSONObject("fields");
        // Role fields are keyed by role id; role 51 looks up release_engineer.
        assertEquals("release_engineer", fields.getJSONObject("roles").getJSONObject("fields").getJSONObject("51").getString("lookup_entity"));
        // The display name Test Plan is not in the seed and comes from the handler.
        assertEquals("Test Plan", fields.getJSONObject("test_plan").getString("display_name"));
        assertEquals("Single Line", fields.getJSONObject("roll_out_plan").getJSONObject("fields").getJSONObject("description").getString("display_type"));
    }
}
