/*
 * Checks SolutionPermissionUtil's answers on who may add, change, approve, forward and view
 * knowledge-base solutions, for the users and solutions the class comment describes. Each test
 * signs a user in through MDHThreadLocal, which is where the util finds the current user, and may
 * first flip a GlobalConfig setting or a licence flag. The seed rebuilds the store before every
 * test, and the thread-local values are cleared after it.
 */
package com.adventnet.servicedesk.kbase.util;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataStore;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.calvodex.license.LicenseAPI;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Users: 10 technician with CreateSolutions, ModifySolutions, SolutionsApprove, ViewSolutions; 11 technician, no role;
 *  12 requester in group 20; 13 requester in no group. Solutions: 30 public approved, 31 public unapproved,
 *  32 public approved for group 20, 33 private approved, 34 public approved flagged for groups but with none. */
class SolutionPermissionUtilTest {

    private final SolutionPermissionUtil util = SolutionPermissionUtil.getInstance();

    SolutionPermissionUtilTest() throws Exception {
    }

    @BeforeEach
    void seed() {
        DataStore.reset();
        StringBuilder users = new StringBuilder("{AaaUser: [], AaaLogin: [], AaaAccount: [], SDAuthorizedRole: [");
        // Only account 10 gets roles, which makes user 10 the privileged technician and leaves 11
        // a technician with none.
        for (int role : new int[]{2, 10, 11, 12}) {
            users.append("{ACCOUNT_ID: 10, ROLE_ID: ").append(role).append("},");
        }
        JSONObject data = new JSONObject(users + "], PortalTechnicians: [{HELPDESKID: 1, USERID: 10}, {HELPDESKID: 1, USERID: 11}],"
                + " UserGroup: [{USERGROUPID: 20, NAME: 'Finance'}, {USERGROUPID: 21, NAME: 'Sales'}], UserGroupMember: [{USERGROUPID: 20, USERID: 12}],"
                + " SolutionUGMapping: [{SOLUTIONID: 32, USERGROUPID: 20}, {SOLUTIONID: 33, USERGROUPID: 21}],"
                + " Solution: [{SOLUTIONID: 30, STATUSID: 1, LASTMODIFIEDBY: 11}, {SOLUTIONID: 31, STATUSID: 2, LASTMODIFIEDBY: 10},"
                + " {SOLUTIONID: 32, STATUSID: 1, LASTMODIFIEDBY: 10}, {SOLUTIONID: 33, STATUSID: 1, LASTMODIFIEDBY: 10}, {SOLUTIONID: 34, STATUSID: 1, LASTMODIFIEDBY: 10}],"
                + " SolutionInfo: [{SOLUTIONID: 30, ISPUBLIC: true, HAS_USER_GROUP: false}, {SOLUTIONID: 31, ISPUBLIC: true, HAS_USER_GROUP: false},"
                + " {SOLUTIONID: 32, ISPUBLIC: true, HAS_USER_GROUP: true}, {SOLUTIONID: 33, ISPUBLIC: false, HAS_USER_GROUP: true}, {SOLUTIONID: 34, ISPUBLIC: true, HAS_USER_GROUP: true}]}");
        // Login and account ids equal the user id, so ACCOUNT_ID 10 in the roles above belongs to
        // user 10.
        for (long id = 10; id <= 13; id++) {
            data.getJSONArray("AaaUser").put(new JSONObject().put("USER_ID", id).put("FIRST_NAME", "User" + id));
            data.getJSONArray("AaaLogin").put(new JSONObject().put("LOGIN_ID", id).put("USER_ID", id).put("NAME", "user" + id));
            data.getJSONArray("AaaAccount").put(new JSONObject().put("ACCOUNT_ID", id).put("LOGIN_ID", id));
        }
        DataStore.load(data);
        // Helpdesk 1 is the one PortalTechnicians lists users 10 and 11 under; users 12 and 13 are
        // absent there and act as requesters.
        MDHThreadLocal.setHelpdeskId(1L);
    }

    @AfterEach
    void signOut() {
        // Clears the signed-in user and helpdesk so they cannot leak into the next test on the
        // same thread.
        MDHThreadLocal.clear();
    }

    private static void signIn(Long userId) {
        MDHThreadLocal.setUserId(userId);
    }

    private static void setting(String parameter, String value) {
        // An update inserts nothing: it changes the value only where a GlobalConfig row with that
        // PARAMETER already exists.
        UpdateQueryImpl update = new UpdateQueryImpl("GlobalConfig");
        update.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0));
        update.setUpdateColumn("PARAMVALUE", value);
        DataStore.update(update);
    }

    private boolean permitted(String action, long solutionId) throws Exception {
        return util.isUserPermitted(action, SolutionUtil.getInstance().getSolutionDetails(solutionId));
    }

    @Test
    void actionsNeedTheirRoleAndRequestersNeedSolutionAccess() throws Exception {
        signIn(10L);
        util.checkIfUserAuthorized("AddSolution");
        util.checkIfUserAuthorized("UpdateSolution", 30L);
        // Even user 10, with its four roles, may not delete.
        assertThrows(ServiceDeskException.class, () -> util.checkIfUserAuthorized("DeleteSolution"));
        signIn(11L);
        ServiceDeskException refused = assertThrows(ServiceDeskException.class, () -> util.checkIfUserAuthorized("UpdateSolution", 30L));
        assertEquals("You are not authorized to perform this operation.", refused.getMessage());
        signIn(13L);
        util.checkIfUserAuthorized("ViewSolution", 30L);
        // With requester access turned off, the same view that passed just above is refused.
        setting("REQUESTERACCESS", "false");
        assertThrows(ServiceDeskException.class, () -> util.checkIfUserAuthorized("ViewSolution", 30L));
    }

    @Test
    void publicSolutionsForwardingAndGroupSolutions() throws Exception {
        // 31 is public but has status 2 and 33 is private, so only 30 counts as public.
        assertEquals(List.of(true, false, false), List.of(util.isPublicSolution("30"), util.isPublicSolution("31"), util.isPublicSolution("33")));
        signIn(12L);
        // User 12 belongs to group 20, the group solution 32 is mapped to; 31 is refused because
        // of its status.
        assertTrue(util.isUserPermittedForSolutionForward(32L));
        assertFalse(util.isUserPermittedForSolutionForward(31L));
        signIn(13L);
        assertFalse(util.isUserPermittedForSolutionForward(32L));
        List<Object> ids = new ArrayList<>();
        // The returned value serves as the criterion's value; for group 21 it selects only
        // solution 33, the one SolutionUGMapping ties to that group.
        DataStore.get("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"),
                util.getUserPermittedSolutions(new ArrayList<>(List.of(21L))), 8)).get("Solution", "SOLUTIONID").forEachRemaining(ids::add);
        assertEquals(List.of(33L), ids);
    }

    @Test
    void aRequesterIsNotShownAMissingSolutionOrOneWithoutStatus() throws Exception {
        signIn(13L);
        assertFalse(util.isUserPermittedForSolutionForward(99L));
        UpdateQueryImpl update = new UpdateQueryImpl("Solution");
        update.setCriteria(new Criteria(Column.getColumn("Solution", "SOLUTIONID"), 30L, 0));
        // With its status cleared, solution 30 is refused on both the view and the forward paths.
        update.setUpdateColumn("STATUSID", null);
        DataStore.update(update);
        assertFalse(permitted("ViewSolutions", 30));
        assertFalse(util.isUserPermittedForSolutionForward(30L));
    }

    @Test
    void selfApprovalEditorsAndExpiredCallComment() throws Exception {
        signIn(10L);
        // Without a solution id the setting alone decides, and it is off at first.
        assertFalse(util.getSolutionSelfApprove(null));
        // User 10 may approve 30, last modified by user 11, but not 31, which it last modified
        // itself, until SOLUTIONSELFAPPROVE is set.
        assertTrue(util.getSolutionSelfApprove(null, 30L));
        assertFalse(util.getSolutionSelfApprove(null, 31L));
        setting("SOLUTIONSELFAPPROVE", "true");
        assertTrue(util.getSolutionSelfApprove(null) && util.getSolutionSelfApprove(null, 31L));
        signIn(11L);
        assertFalse(util.getSolutionSelfApprove(null) || util.getSolutionSelfApprove(null, 30L));
        // User 11 has no role and is absent from the keys; the order of the keys is asserted too.
        assertEquals(List.of(2L, 10L), new ArrayList<>(util.getTechniciansWithSolutionEditPermission().keySet()));

        // A missing solution object, an empty one and a blank comment all fail with code 4012, so
        // whitespace counts as no comment.
        for (String input : new String[]{"{}", "{solution: {}}", "{solution: {operation_comment: '  '}}"}) {
            SDPAPIException e = assertThrows(SDPAPIException.class, () -> util.checkExpireCallHaveComments(call(input)));
            assertEquals(4012, e.getCode());
        }
        util.checkExpireCallHaveComments(call("{solution: {operation_comment: 'Outdated by the new VPN'}}"));
    }

    private static APIRequest call(String input) {
        return new APIRequest(null, null, new InputData(new JSONObject(input), null, 30L), false);
    }

    @Test
    void viewingDependsOnUserTypeStatusAndGroup() throws Exception {
        signIn(null);
        // With no user signed in, only the approved public solution can be viewed.
        assertTrue(permitted("ViewSolutions", 30));
        assertFalse(permitted("ViewSolutions", 31));
        signIn(13L);
        // Requester 13, in no group, sees 30 and 34: 34 is flagged for groups but has no mapping,
        // 32 belongs to group 20, and 33 is private.
        assertEquals(List.of(true, false, false, false, true), List.of(permitted("ViewSolutions", 30), permitted("ViewSolutions", 31),
                permitted("ViewSolutions", 32), permitted("ViewSolutions", 33), permitted("ViewSolutions", 34)));
        assertFalse(permitted("EditSolutions", 30));
        assertFalse(util.isUserPermitted("ViewSolutions", new SolutionForm()));
        try {
            // The licence flag set here hides 34; the finally block restores the flags so later
            // tests start from the default.
            LicenseAPI.setForTest(null, false, true, false);
            assertFalse(permitted("ViewSolutions", 34));
        } finally {
            LicenseAPI.setForTest(null, false, false, false);
        }
        signIn(12L);
        assertTrue(permitted("ViewSolutions", 32));
        signIn(10L);
        assertTrue(permitted("ViewSolutions", 31));
        signIn(11L);
        // A technician without roles is refused even the public approved 30.
        assertFalse(permitted("ViewSolutions", 30));
    }
}
