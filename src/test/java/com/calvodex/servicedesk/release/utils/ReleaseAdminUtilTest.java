/*
 * Tests ReleaseAdminUtil lookups and template and closure-rule helpers against stages, statuses,
 * roles, one template and closure rules seeded before each test. The closure rules are padded with
 * 101 mandatory planning fields so their reading spans more than one page, which the last test
 * relies on. The template test must set APIContext around getTemplatePropertiesAsMap and then
 * feeds the resulting map into getFieldsNotInTemplate.
 */
package com.calvodex.servicedesk.release.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataStore;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReleaseAdminUtilTest {

    private final ReleaseAdminUtil util = ReleaseAdminUtil.getInstance();

    @BeforeEach
    void seed() {
        DataStore.reset();
        // Title is mandatory in submission and checklist is not mandatory in planning.
        JSONArray rules = new JSONArray("[{STAGEID: 1, COLUMNNAME: 'title', ISMANDATORY: true}, {STAGEID: 2, COLUMNNAME: 'checklist', ISMANDATORY: false}]");
        // Adds f0 to f100 in planning, all mandatory, for 103 rules in total.
        for (int i = 0; i < 101; i++) {
            rules.put(new JSONObject().put("STAGEID", 2).put("COLUMNNAME", "f" + i).put("ISMANDATORY", true));
        }
        // Template 60 has one layout without a stage, holding roles.50, and a submission layout
        // with a mandatory title and a description.
        DataStore.load(new JSONObject("{ReleaseStageDefinition: [{STAGEID: 1, NAME: 'Submission', INTERNALNAME: 'submission'}, {STAGEID: 2, NAME: 'Planning', INTERNALNAME: 'planning'}],"
                + " ReleaseStageBasedStatus: [{STATUSID: 41, STAGEID: 2, NAME: 'Planned', INTERNALNAME: 'planned', STATUSTYPE: 'Success'},"
                + "  {STATUSID: 42, STAGEID: 2, NAME: 'Dropped', STATUSTYPE: 'Cancelled'}, {STATUSID: 43, STAGEID: 1, NAME: 'Refused', STATUSTYPE: 'Failed'}],"
                + " ReleaseRoleDefinition: [{ROLEID: 50, NAME: 'Manager', INTERNALNAME: 'release_manager', PROMINENT: true}, {ROLEID: 51, NAME: 'QA', INTERNALNAME: 'qa_manager'}],"
                + " ReleaseTemplateDetails: [{TEMPLATEID: 60, LAYOUTS: [{name: 'role', sections: [{fields: [{name: 'roles.50'}]}]},"
                + "  {stage: {internal_name: 'submission'}, sections: [{fields: [{name: 'title', mandatory: true}, {name: 'description'}]}]}]}]}")
                .put("ReleaseClosureRules", rules));
    }

    @Test
    void lookupsFindTheSeededStagesStatusesAndRolesFromCacheAndNot() throws Exception {
        // With true the role is found by internal name, qa_manager giving 51. With false it is
        // found by name, Manager giving 50.
        assertEquals(List.of(51L, 50L), List.of(util.getReleaseRoleBeanFromCache("qa_manager", true).getId(), util.getReleaseRoleBeanFromCache("Manager", false).getId()));
        // An unknown role name throws with code 4001 instead of returning null.
        assertEquals(4001, assertThrows(SDPAPIException.class, () -> util.getReleaseRoleBeanFromCache("Tester", false)).getCode());
        // A stage is found both by internal name and by name.
        assertEquals(List.of(2L, 2L), List.of(util.getStageId("planning"), util.getStageId("Planning")));
        // An unknown stage gives null, not an exception.
        assertNull(util.getStageId("Testing"));
        // With true the status matches the internal name, and with false the name in any case, so
        // PLANNED still finds 41.
        assertEquals(List.of(41L, 41L), List.of(util.getStatusDetails(2L, "planned", true).getId(), util.getStatusDetails(2L, "PLANNED", false).getId()));
        // Stage 2 has statuses 41 and 42; only role 50 is prominent.
        assertEquals(List.of(2, 1), List.of(util.getAllReleaseStatuses(2L).length(), util.getProminentReleaseRoles().length()));
        // Approved statuses are the Success ones across all stages when the stage is null, giving
        // 41. Rejected for stage 2 gives Cancelled 42, and Failed 43 is left out because it is in
        // stage 1.
        assertEquals(List.of(List.of(41L), List.of(42L)), List.of(util.getAllApprovedStatuses(null), util.getAllRejectedStatuses(2L)));
    }

    @Test
    void templateFieldsClosureRulesAndSectionsComeFromTheSeededData() throws Exception {
        APIRequest request = new APIRequest(Entity.getByName("release"), EntityOperation.UPDATE, null, false);
        // The template read needs the current APIRequest in APIContext; it is reset to null right
        // after so it does not leak into later calls.
        APIContext.set(request);
        HashMap properties = util.getTemplatePropertiesAsMap(60L);
        APIContext.set(null);
        // Besides roles.50, the bare roles key is also in the template's field set.
        assertEquals(Set.of("roles.50", "roles", "title", "description"), properties.get(ReleaseAdminUtil.FIELDS_SET_IN_TEMPLATE));
        // The layout without a stage is keyed common.
        assertEquals(Set.of("common", "submission"), ((Map) properties.get(ReleaseAdminUtil.STAGEDEFINITION_MAP)).keySet());
        assertEquals(Set.of("title"), ((Map) properties.get(ReleaseAdminUtil.LAYOUT_WISE_MANDATORY_FIELDS_MAP)).get("submission"));

        EntityBeanObject release = new EntityBeanObject();
        release.put("title", "T").put("roles", new JSONArray("[{role: {id: 51}, user: {id: 10}}, {role: {id: 51}, user: {id: 11}}, {role: {id: 50}, user: {id: 12}}]"));
        // Title changes and is in the template. Status is not in the template. Roles changes to
        // include role 51, which the template lacks, since it lists only roles.50.
        Map<String, Object> diff = Map.of("title", new FieldDiff("title", "S", "T"), "status", new FieldDiff("status", null, null),
                "roles", new FieldDiff("roles", new JSONArray("[{role: {id: 51}, user: {id: 10}}]"), null));
        // Role 51 appears twice in the new roles but is reported once, as roles.51; title and role
        // 50 are left out.
        assertEquals(Set.of("status", "roles.51"), util.getFieldsNotInTemplate(diff, release, properties, request));

        HashMap closure = util.getStageWiseClosureMandateFields();
        // Planning counts only its mandatory rules, f0 to f100, so the non-mandatory checklist is
        // left out.
        assertEquals(List.of(List.of("title"), 101), List.of(closure.get("submission"), ((List) closure.get("planning")).size()));
        assertEquals(102, util.getClosureFieldDisplayNameFromCache().size());

        JSONArray fields = util.constructSectionJSON(List.of("a", "b", "c"), 2, List.of("b")).getJSONArray("fields");
        // With two fields per row, b, the second field, sits in row 1, column 2, and is mandatory
        // because it is in the list.
        assertTrue(new JSONObject("{name: 'b', mandatory: true, position: {row: 1, col: 2, col_size: 6, row_size: 1}}").similar(fields.get(1)));
        // The third field, c, wraps to row 2.
        assertEquals(2, fields.getJSONObject(2).getJSONObject("position").getInt("row"));
    }

    @Test
    void theClosureRuleReadsEndWhenALaterPageFails() {
        // A rule whose stage is no id sorts after the others, so the second page's list call fails.
        DataStore.load(new JSONObject("{ReleaseClosureRules: [{STAGEID: 'planning', COLUMNNAME: 'g', ISMANDATORY: true}]}"));
        // The preemptive timeout fails the test if either read keeps going after the failing page
        // instead of returning.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> List.of(util.getStageWiseClosureMandateFields(), util.getClosureFieldDisplayNameFromCache()));
    }
}
