/*
 * Tests RequestDependencyUtil against an in-memory DataStore that is rebuilt before every test.
 * seedGroup groups B and C under A through the util and then marks B as depending on C, so each
 * test starts from the markings 102>101, 103>101 and 103>102 in one group. The helpers read state
 * back: markings flattens the stored marking rows, members lists the group's requests, and
 * setStatus rewrites one request's status row to drive the open and closed checks. Each test then
 * changes the group or the statuses through the util and compares what is stored.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DataStore;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Requests A, B, C, D (101-104), open, of technician 10 who is signed in; A depends on B and C, B on C. */
class RequestDependencyUtilTest {

    /**
     * CLOSED matches the reqClosedStatus that the dependency map reports, so setStatus(x, CLOSED)
     * makes the util treat x as completed.
     */
    private static final Long A = 101L, B = 102L, C = 103L, D = 104L, CLOSED = 4L;
    private final RequestDependencyUtil util = RequestDependencyUtil.getInstance();
    /**
     * Filled in seedGroup after the association, so each test sees the id of its own freshly
     * created group.
     */
    private Long group;

    @BeforeEach
    void seedGroup() throws Exception {
        // Technician 10 is both the signed-in user and the owner of every request, and
        // CloseDependentRequests is switched on for the group feature.
        JSONObject data = new JSONObject("{AaaUser: [{USER_ID: 10, FIRST_NAME: 'Tess'}], PortalTechnicians: [{HELPDESKID: 1, USERID: 10}],"
                + " GlobalConfig: [{CATEGORY: 'RequestFeatures', PARAMETER: 'CloseDependentRequests', PARAMVALUE: 'true'}]}");
        // Ids run 101 to 104, and every request gets status 1, which the map JSON later shows as
        // Open.
        for (long id = A; id <= D; id++) {
            data.append("WorkOrder", new JSONObject().put("WORKORDERID", id).put("TITLE", "Request " + id).put("ISPARENT", true).put("HELPDESKID", 1));
            data.append("WorkOrderStates", new JSONObject().put("WORKORDERID", id).put("STATUSID", 1).put("OWNERID", 10));
        }
        // The reset comes before the load, so rows changed by an earlier test never leak into this
        // one.
        DataStore.reset();
        DataStore.load(data);
        // The thread-local helpdesk and user must match the seeded rows; signOut clears them so
        // they don't carry over to the next test on the same thread.
        MDHThreadLocal.setHelpdeskId(1L);
        MDHThreadLocal.setUserId(10L);
        // This association creates the group and the markings 102>101 and 103>101, meaning A
        // depends on B and C.
        util.assoDependentRequests(A, new Long[]{B, C}, null);
        group = util.getDependentGrpId(A);
        // Arguments run depends-on, dependent, then the group's request, so this adds 103>102; it
        // must return true here or no test has its starting state.
        assertTrue(util.addRequestDependencies(C, B, A));
    }

    @AfterEach
    void signOut() {
        MDHThreadLocal.clear();
    }

    /** The marking rows as "dependsOn>dependent". */
    private static Set<String> markings() {
        Set<String> pairs = new HashSet<>();
        for (Iterator<Row> it = DataStore.get("WODependencyMarking", null).getRows("WODependencyMarking"); it.hasNext();) {
            Row row = it.next();
            pairs.add(row.get("DEPENDSONID") + ">" + row.get("DEPENDENTID"));
        }
        return pairs;
    }

    private static Set<Long> members(Long group) throws Exception {
        // The order of the ids is dropped, since tests compare sets.
        return new HashSet<>(List.of(RequestDependencyUtil.getInstance().getDepReqIds(group)));
    }

    private static void setStatus(Long woId, Long status) throws Exception {
        // The criteria on WORKORDERID picks only the status row of the given request.
        DataObject states = DataStore.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0));
        states.set("WorkOrderStates", "STATUSID", status);
        DataStore.save(states);
    }

    @Test
    void addAndDeleteDependency() throws Exception {
        assertEquals(Set.of("102>101", "103>101", "103>102"), markings());
        assertEquals(Set.of(A, B, C), members(group));
        // Delete takes the dependent first and the depends-on second, the reverse of add, so (B,
        // C) removes 103>102 and leaves A's two markings.
        util.deleteRequestDependencies(B, C);
        assertEquals(Set.of("102>101", "103>101"), markings());
    }

    @Test
    void mapJsonOfAListsItsGroup() throws Exception {
        JSONObject map = util.getReqDependencyMapJSON(A);
        Set<String> nodes = new HashSet<>();
        // Nodes sit in responseObj under key "0", each with id "T" plus the request id and fromId
        // naming its parent node.
        JSONArray array = map.getJSONObject("responseObj").getJSONArray("0");
        for (int i = 0; i < array.length(); i++) {
            nodes.add(array.getJSONObject(i).getString("id") + "<" + array.getJSONObject(i).getString("fromId"));
        }
        // C, depending on nothing, hangs from the root; each other request under each request it depends on.
        assertEquals(Set.of("T103<0", "T102<T103", "T101<T102", "T101<T103"), nodes);
        // dependentsMap lists, for each node, the nodes that depend on it: only A depends on B.
        assertEquals("[\"T101\"]", map.getJSONObject("dependentsMap").getJSONArray("T102").toString());
        assertEquals("Tess", array.getJSONObject(0).getJSONObject("data").getString("owner"));
        // reqStatus maps status ids to their names, so status 1 of the seeded rows reads Open.
        assertEquals("Open", map.getJSONObject("reqStatus").getString("1"));
        assertEquals(4, map.getLong("reqClosedStatus"));
    }

    @Test
    void groupIsAssociatedMergedAndDissolved() throws Exception {
        // Merging D in for C gives D every marking C had: 103>101 becomes 104>101 and 103>102
        // becomes 104>102.
        util.mergeDependentReqs(D, new Long[]{C});
        assertEquals(Set.of(A, B, D), members(group));
        assertEquals(Set.of("102>101", "104>101", "104>102"), markings());

        // Dissociating B drops B from the group and every marking B takes part in, leaving only
        // 104>101.
        util.dissoDependentRequests(A, new Long[]{B});
        assertEquals(Set.of(A, D), members(group));
        assertEquals(Set.of("104>101"), markings());
        assertFalse(util.hasDependencyForRequest(B));

        // Deleting the last group clears the group id, all markings and every LastDependentWO row.
        util.deleteLastDependentGrp(A, group);
        assertNull(util.getDependentGrpId(D));
        assertTrue(markings().isEmpty());
        assertFalse(DataStore.get("LastDependentWO", null).containsTable("LastDependentWO"));
    }

    @Test
    void countsAndChecksFollowTheStatuses() throws Exception {
        // A depends on two requests, B and C; getReqDepCount returns the same count wrapped in
        // parentheses.
        assertEquals(2, util.getReqDependencyCnt(A));
        assertEquals("(2)", util.getReqDepCount(A));
        // These two counts take the request id as a string.
        assertEquals(2, (long) util.getActiveRequestCnt("101"));
        assertEquals(0, (long) util.getArchiveRequestCnt("101"));
        // The signed-in technician owns every request in the group, and this check returns false.
        assertFalse(util.isUserPartiallyPermittedForDependencyGroup(A));
        assertTrue(util.hasPendingDependencyRequests(A));
        assertFalse(util.isDependencyReqClosed(A));
        // D has no group and is left out of the result; A and B map to true while a request they
        // depend on is still open.
        assertEquals(Map.of(A, true, B, true), util.getDependencyReqDetails(new ArrayList<>(List.of(A, B, D))));

        // Closing both requests that A waits on flips the pending and closed checks, and B turns
        // false as well, since C, its only dependency, is closed too.
        setStatus(B, CLOSED);
        setStatus(C, CLOSED);
        assertFalse(util.hasPendingDependencyRequests(A));
        assertTrue(util.isDependencyReqClosed(A));
        assertEquals(Map.of(A, false, B, false), util.getDependencyReqDetails(new ArrayList<>(List.of(A, B))));

        // An array is valid only if every id exists: 999 was never seeded.
        assertTrue(util.isValidWorkorderId(new Long[]{A, D}, false));
        assertFalse(util.isValidWorkorderId(new Long[]{A, 999L}, false));
    }

    @Test
    void cycleCheckFindsTheSharedGroupAndPaths() throws Exception {
        // D has no group, A and B share one, so the check returns that group's id as a string.
        assertEquals(group.toString(), util.checkCyclicDependency(new Long[]{D, A, B}));
        // This load adds to the seeded rows and puts D in group 77, so A and D now sit in two
        // different groups.
        DataStore.load(new JSONObject("{WODependency: [{WORKORDERID: 104, REQDEPENDENCYID: 77}]}"));
        assertEquals("MultiDependencyGroup", util.checkCyclicDependency(new Long[]{A, D}));
        // The graph is directed: A points to B and B points to C, so C is reachable from A but
        // nothing is reachable from C.
        HashMap<Long, HashSet<Long>> graph = new HashMap<>(Map.of(A, new HashSet<>(Set.of(B)), B, new HashSet<>(Set.of(C))));
        assertTrue(util.isPathExists(A, C, graph));
        assertFalse(util.isPathExists(C, A, graph));
    }

    @Test
    void cyclicDuplicateAndRefusedRequestsAreNotMarked() throws Exception {
        // A already depends on C, so marking C as depending on A would close a cycle.
        assertEquals("Cannot mark/modify cyclic dependencies", assertThrows(ServiceDeskException.class, () -> util.addRequestDependencies(A, C, A)).getMessage());
        // Repeating the seeded marking is refused as a duplicate.
        assertThrows(ServiceDeskException.class, () -> util.addRequestDependencies(C, B, A));
        // 999 is no seeded request, so it cannot be marked.
        assertThrows(ServiceDeskException.class, () -> util.addRequestDependencies(999L, B, A));
        // With B closed, the same call now fails on status instead of as a duplicate, so the
        // status check runs before the duplicate check.
        setStatus(B, CLOSED);
        assertEquals("Cannot mark dependency between pending parent and completed request",
                assertThrows(ServiceDeskException.class, () -> util.addRequestDependencies(C, B, A)).getMessage());
        // None of the refused calls left a marking behind.
        assertEquals(Set.of("102>101", "103>101", "103>102"), markings());
    }

    @Test
    void groupLimitComesFromGlobalConfig() throws Exception {
        // With no RequestDependency count-limit row in GlobalConfig, the limit is 0.
        assertEquals(0, util.reqDependencyGroupLimit());
        // This load adds to the seeded rows without a reset.
        DataStore.load(new JSONObject("{GlobalConfig: [{CATEGORY: 'RequestDependency', PARAMETER: 'RequestCountLimit', PARAMVALUE: '25'}]}"));
        assertEquals(25, util.reqDependencyGroupLimit());
    }
}
