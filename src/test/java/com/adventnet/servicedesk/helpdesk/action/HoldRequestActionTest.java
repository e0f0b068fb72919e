/*
 * Drives the /HoldRequest.do action as different users. It checks that holding and resuming a
 * request change its status, write a history row with a status diff and mail the requester, and
 * that resuming also moves the SLA due time and the escalation. The seed gives tess and sam more
 * roles than nora, restricts sam to site 20, and holds request 101 from an hour before the class
 * loads. Every call goes through call, and the assertions read the store back with row.
 */
package com.adventnet.servicedesk.helpdesk.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataStore;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.test.WebApp;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class HoldRequestActionTest {

    /**
     * Computed once when the class loads, so when the resume test runs the request has been held
     * for at least one hour, which the due-time check relies on.
     */
    private static final long HELD_SINCE = System.currentTimeMillis() - 3_600_000L;

    @RegisterExtension
    static final WebApp WEB_APP = new WebApp();

    @BeforeEach
    void seed() {
        DataStore.reset();
        DataStore.load(new JSONObject("{AaaUser: [{USER_ID: 10, FIRST_NAME: Tess}, {USER_ID: 11, FIRST_NAME: Rita, EMAILID: 'rita@example.com'},"
                + " {USER_ID: 12, FIRST_NAME: Nora}, {USER_ID: 13, FIRST_NAME: Sam}], AaaLogin: [{LOGIN_ID: 10, USER_ID: 10, NAME: tess},"
                + " {LOGIN_ID: 12, USER_ID: 12, NAME: nora}, {LOGIN_ID: 13, USER_ID: 13, NAME: sam}],"
                + " AaaAccount: [{ACCOUNT_ID: 10, LOGIN_ID: 10}, {ACCOUNT_ID: 12, LOGIN_ID: 12}, {ACCOUNT_ID: 13, LOGIN_ID: 13}],"
                + " SDAuthorizedRole: [{ACCOUNT_ID: 10, ROLE_ID: 4}, {ACCOUNT_ID: 10, ROLE_ID: 9}, {ACCOUNT_ID: 12, ROLE_ID: 9},"
                + " {ACCOUNT_ID: 13, ROLE_ID: 4}, {ACCOUNT_ID: 13, ROLE_ID: 9}, {ACCOUNT_ID: 13, ROLE_ID: 15}], UserSiteMapping: [{USERID: 13, SITEID: 20}],"
                + " PortalTechnicians: [{HELPDESKID: 1, USERID: 10}, {HELPDESKID: 1, USERID: 12}, {HELPDESKID: 1, USERID: 13}],"
                + " WorkOrder: [{WORKORDERID: 100, TITLE: 'Printer jam', REQUESTERID: 11, ISPARENT: true, HELPDESKID: 1},"
                + " {WORKORDERID: 101, TITLE: 'No mail', REQUESTERID: 11, ISPARENT: true, HELPDESKID: 1, SLAID: 5, DUEBYTIME: 5000000}],"
                + " WorkOrderStates: [{WORKORDERID: 100, STATUSID: 1}, {WORKORDERID: 101, STATUSID: 2, HOLDSTARTTIME: " + HELD_SINCE + "}],"
                + " SLAEscalation: [{SLAID: 5, ESCALATIONTYPE: Resolution, ESCALATIONLEVEL: 1, ESCALATEAFTER: 30}]}"));
    }

    private static String call(String login, String mode, String woId) throws Exception {
        // The same value goes in both woMode and mode; desc is the text that appears as the
        // history row's DESCRIPTION.
        return WEB_APP.post(login, "/HoldRequest.do", Map.of("woMode", mode, "mode", mode, "workOrderID", woId, "addDesc", "x", "desc", "Waiting")).body();
    }

    private static Row row(String table, String column, Object value) {
        // Returns only the first matching row, so each use assumes a single row of interest in
        // that table.
        return DataStore.get(table, new Criteria(Column.getColumn(table, column), value, 0)).getFirstRow(table);
    }

    /** Checks the history row and its STATUSID diff; returns the subject of the requester's mail. */
    private static Object assertHistory(String operation, long woId, long prevStatus, long status) {
        Row history = row("WorkOrderHistory", "WORKORDERID", woId);
        assertEquals(operation, history.get("OPERATION"));
        // Every passing call here is made by tess, user 10, hence the fixed owner.
        assertEquals(10L, history.get("OPERATIONOWNERID"));
        assertEquals("Waiting", history.get("DESCRIPTION"));
        Row diff = DataStore.get("WorkOrderHistoryDiff", new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), history.get("HISTORYID"), 0)
                .and(new Criteria(Column.getColumn("WorkOrderHistoryDiff", "COLUMNNAME"), "STATUSID", 0))).getFirstRow("WorkOrderHistoryDiff");
        assertEquals(prevStatus, diff.get("PREV_VALUE"));
        assertEquals(status, diff.get("CURRENT_VALUE"));
        // The mail is found by the requester Rita's address, and she is the only user seeded with
        // an e-mail.
        return row("MailOutbox", "TOADDRESS", "rita@example.com").get("SUBJECT");
    }

    @Test
    void holdMovesTheRequestToOnHold() throws Exception {
        assertTrue(call("tess", "hold", "100").contains("Success"));
        assertEquals(2L, row("WorkOrderStates", "WORKORDERID", 100L).get("STATUSID"));
        assertEquals("Request 100 is now On Hold", assertHistory("REQHOLD", 100L, 1L, 2L));
    }

    @Test
    void resumeReopensAndRebuildsTheEscalations() throws Exception {
        assertTrue(call("tess", "unhold", "101").contains("Success"));
        assertEquals(1L, row("WorkOrderStates", "WORKORDERID", 101L).get("STATUSID"));
        assertEquals("Request 101 is now Open", assertHistory("REQUNHOLD", 101L, 2L, 1L));
        long due = row("WorkOrder", "WORKORDERID", 101L).getLong("DUEBYTIME");
        // Resuming extends the due time by the held time: 5,000,000 plus at least 3,600,000 gives
        // a due time of at least 8,600,000.
        assertTrue(due >= 5_000_000L + 3_600_000L);
        // The resolution escalation is rebuilt as the new due time plus its 30 minutes, that is
        // due + 1,800,000 ms.
        assertEquals(due + 30 * 60_000L, row("RequestSLAEscalations", "ITEMID", 101L).get("ESCALATIONTIME"));
    }

    @Test
    void emptyIdFailsAndUnpermittedUsersOrLifecycleRequestsAreRefused() throws Exception {
        assertTrue(call("tess", "hold", "").contains("Failure"));
        // Nora has ROLE_ID 9 only, while tess also has ROLE_ID 4.
        assertTrue(call("nora", "hold", "100").contains("AuthError"));
        // Sam's site access is restricted to site 20: request 100 is in no site.
        assertTrue(call("sam", "hold", "100").contains("AuthError"));
        // Once request 100 is tied to a lifecycle, even tess is refused.
        DataStore.load(new JSONObject("{WorkOrderToLifecycle: [{WORKORDERID: 100, LIFECYCLEID: 7}]}"));
        assertTrue(call("tess", "hold", "100").contains("AuthError"));
        // The status is still 1, so none of the failed or refused calls changed the request.
        assertEquals(1L, row("WorkOrderStates", "WORKORDERID", 100L).get("STATUSID"));
    }
}
