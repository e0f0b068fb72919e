/*
 * Tests PluginHandler against seeded users, helpdesks, requests and approvals: plugin file
 * storage, the handler registry, chat routing, request and approval calls, OTPs, portals,
 * encryption and mail. user.dir is pointed at the repository's src folder so the shipped registry
 * is read, and sd.home at a temporary folder that receives plugin files. Both properties and the
 * licence are restored after the class. The embedded web app is needed for the hold and resume
 * endpoint. DATA is reloaded before each test, so approvals decided in one test are pending again
 * in the next.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataStore;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.license.LicenseAPI;
import com.calvodex.plugins.DesktopPluginHandler;
import com.calvodex.servicedesk.test.WebApp;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class PluginHandlerTest {

    // Tess (10, a technician with a login) approves request 20 (open, hers) and change 30; Rob (11) has no login.
    private static final String DATA = """
        {AaaUser: [{USER_ID: 10, FIRST_NAME: 'Tess', EMAILID: 'tess@desk.test'}, {USER_ID: 11, FIRST_NAME: 'Rob'}],
         AaaLogin: [{LOGIN_ID: 10, USER_ID: 10, NAME: 'tess'}],
         HelpDesk: [{HELPDESKID: 2, NAME: 'HR', RETIRED: true}, {HELPDESKID: 3, NAME: 'Facilities'}],
         PortalTechnicians: [{HELPDESKID: 1, USERID: 10}, {HELPDESKID: 2, USERID: 10}],
         WorkOrder: [{WORKORDERID: 20, TITLE: 'Printer', REQUESTERID: 11}, {WORKORDERID: 21, TITLE: 'Mail', REQUESTERID: 11}],
         WorkOrderStates: [{WORKORDERID: 20, STATUSID: 1, OWNERID: 10}, {WORKORDERID: 21, STATUSID: 4, OWNERID: 10}],
         RequestApprovalLevel: [{ID: 5, WORKORDERID: 20}], RequestApproval: [{APPROVALID: 6, LEVELID: 5, APPROVERID: 10, STATUS: 'Pending'}],
         ChangeDetails: [{CHANGEID: 30, TITLE: 'Patch'}], ChangeApprovalLevel: [{ID: 7, CHANGEID: 30}],
         ApprovalDetails: [{APPROVALID: 8, LEVELID: 7, APPROVERID: 10}, {APPROVALID: 9, LEVELID: 7, APPROVERID: 10, STATUS: 'Approved'}]}
        """;

    @RegisterExtension
    static final WebApp WEB_APP = new WebApp();
    @TempDir
    static Path home;
    /**
     * Captured at class load, before layout changes them, so restore can put back the earlier
     * values.
     */
    private static final String USER_DIR = System.getProperty("user.dir");
    private static final String SD_HOME = System.getProperty("sd.home");
    /**
     * getInstance can throw a checked exception, so this initializer forces the constructor below
     * to declare one.
     */
    private final PluginHandler plugins = PluginHandler.getInstance();

    /**
     * Exists only to declare the checked exception that the field initializer above may throw.
     */
    PluginHandlerTest() throws Exception {
    }

    // Started from a folder under the repository root (as bin/ in the README), so the registry is the shipped one; plugin files go to a temporary home.
    @BeforeAll
    static void layout() {
        System.setProperty("user.dir", Path.of(USER_DIR, "src").toString());
        System.setProperty("sd.home", home.toString());
    }

    @AfterAll
    static void restore() {
        System.setProperty("user.dir", USER_DIR);
        if (SD_HOME == null) {
            System.clearProperty("sd.home");
        } else {
            System.setProperty("sd.home", SD_HOME);
        }
        // The licence is process-wide, and serviceCallsForAPluginUser changes it.
        LicenseAPI.setForTest(null, false, false, false);
    }

    @BeforeEach
    void seed() {
        DataStore.reset();
        DataStore.load(new JSONObject(DATA));
    }

    @Test
    void pluginFilesAndVariables() throws Exception {
        // The second write merges into the file, so token becomes "b" and team "it" is kept.
        assertTrue(plugins.writeFile(new JSONObject().put("token", "a").put("team", "it"), "desk.json"));
        assertTrue(plugins.writeFile(new JSONObject().put("token", "b"), "desk.json"));
        assertTrue(new JSONObject("{token: 'b', team: 'it'}").similar(plugins.readFile("desk.json")));
        // A name that climbs out with ".." is refused: the write returns false and the read
        // returns null.
        assertFalse(plugins.writeFile(new JSONObject(), "../desk.json"));
        assertNull(plugins.readFile("../desk.json"));

        plugins.setPlugVariable("desk", new JSONObject().put("a", 1));
        assertEquals(1, plugins.getPlugVariable().getJSONObject("desk").getInt("a"));
    }

    @Test
    void handlersFromTheShippedRegistry() throws Exception {
        // The shipped registry names a single service, "desktop", handled by DesktopPluginHandler.
        assertEquals(1, plugins.getAllHandlers().length());
        assertEquals(DesktopPluginHandler.class.getName(), plugins.getHandler("desktop").getString("handler"));
        assertTrue(plugins.initPlugin());

        // Tess, who has a login, gets the notification. The reply carries her first name and the
        // queue length, so her message is at index queued - 1 of desktop's list under key "10".
        // Rob, who has no login, gets null.
        JSONObject sent = plugins.sendNotification(new JSONObject().put("message", "Request 20 updated"), 10L);
        assertEquals("Tess", sent.getString("user"));
        assertEquals("Request 20 updated", plugins.getPlugVariable().getJSONObject("desktop").getJSONArray("10").getJSONObject(sent.getInt("queued") - 1).getString("message"));
        assertNull(plugins.sendNotification(new JSONObject(), 11L));

        // A chat in a service the registry does not name: no handler, no portal, not verified.
        assertEquals(Set.of("chat_id", "options"), plugins.handlePluginIntegrationChat(10, new JSONObject().put("message", "hi"), "chat").keySet());
        // The chat id check is false while the chat runs and true once endPluginIntegrationChat
        // has run.
        assertFalse(plugins.getPluginIntegrationChatID(10, "chat"));
        assertNull(plugins.getHandler("chat"));
        assertEquals(0L, plugins.portalForPluginUserChat("chat", 10L));
        assertFalse(plugins.handlePluginUserAuthentication(null, 10L, "chat"));
        plugins.endPluginIntegrationChat(10, "chat");
        assertTrue(plugins.getPluginIntegrationChatID(10, "chat"));

        // Chats in the registry's desktop service: a user's portal is their helpdesk; only a user with a login is verified.
        DataStore.load(new JSONObject("{PortalTechnicians: [{HELPDESKID: 3, USERID: 11}]}"));
        plugins.handlePluginIntegrationChat(10, new JSONObject(), "desktop");
        plugins.handlePluginIntegrationChat(11, new JSONObject(), "desktop");
        assertEquals(1L, plugins.portalForPluginUserChat("desktop", 10L));
        assertEquals(3L, plugins.portalForPluginUserChat("desktop", 11L));
        assertTrue(plugins.handlePluginUserAuthentication(null, 10L, "desktop"));
        assertFalse(plugins.handlePluginUserAuthentication(null, 11L, "desktop"));
    }

    @Test
    void serviceCallsForAPluginUser() throws Exception {
        JSONObject users = plugins.getSDPUserDetails(new JSONObject("{field: 'email_id', condition: 'is', value: 'tess@desk.test'}"));
        // Ids come back as strings, so "10" is compared as text.
        assertEquals("10", users.getJSONArray("users").getJSONObject(0).getString("id"));
        String id = plugins.handleCreateRequest(new JSONObject("{userID: 11, subject: 'VPN down', description: 'since noon'}")).getJSONObject("request").getString("id");
        JSONObject request = plugins.getRequestDetails(Long.valueOf(id));
        assertEquals("VPN down", request.getString("subject"));
        assertEquals("11", request.getJSONObject("requester").getString("id"));
        // "\\n" is a backslash and n in the note text. The stored description escapes < and > as
        // entities and turns the backslash-n into <br>.
        JSONObject note = plugins.handleAddNote(new JSONObject().put("content", "Fixed <now>\\nThanks").put("requestID", id).put("userID", 10));
        assertEquals("Fixed &lt;now&gt;<br>Thanks", note.getJSONObject("note").getString("description"));

        // Change 30 lists only approval 8, because 9 is already approved. Request 20 lists
        // approval 6. Changes come before requests.
        JSONArray cards = plugins.pendingApprovalsForPlugin(10);
        assertEquals("[change 30 Patch, request 20 Printer]", cards.toList().stream().map(c -> ((Map<?, ?>) c))
                .map(c -> c.get("entity") + " " + c.get("entityID") + " " + c.get("title")).toList().toString());
        // Index 1 is request 20's card, copied so Rob's id does not change the original. Rob is
        // not its approver, so the action throws.
        JSONObject byRob = new JSONObject(cards.getJSONObject(1).toMap()).put("userID", 11).put("comment", "no");
        assertThrows(ServiceDeskException.class, () -> plugins.handleApprovalAction(byRob));
        // i = 0 rejects change approval 8 with action false, and i = 1 approves request approval 6
        // with action true. After both, nothing is pending for Tess.
        for (int i = 0; i < 2; i++) {
            JSONObject card = cards.getJSONObject(i).put("userID", 10).put("comment", "ok").put("action", i == 1);
            assertEquals(i == 1 ? "Approved" : "Rejected", plugins.handleApprovalAction(card).getJSONObject("approval").getString("status"));
        }
        assertTrue(plugins.pendingApprovalsForPlugin(10).isEmpty());
        // Request 21 has status 4 and is left out, so only request 20 counts as open.
        JSONObject open = plugins.openRequestsForPlugin(10);
        assertEquals(1, open.getJSONObject("list_info").getInt("total_count"));
        assertEquals("20", open.getJSONArray("requests").getJSONObject(0).getString("id"));

        // The OTP is 8 characters of uppercase hexadecimal.
        assertTrue(plugins.generateOTP(10L).matches("[0-9A-F]{8}"));
        assertTrue(plugins.isLoginEnabled(10L));
        assertFalse(plugins.isLoginEnabled(11L));
        // Tess has no portals until the licence's last flag is set. Helpdesk 2 is retired and
        // never appears, and production portals are 1 and 3.
        assertTrue(plugins.getPluginUserPortals(10).isEmpty());
        LicenseAPI.setForTest(null, false, false, true);
        assertEquals(Map.of(1L, "IT Helpdesk"), plugins.getPluginUserPortals(10));
        assertEquals(Set.of(1L, 3L), plugins.getPluginUserProductionPortals().keySet());

        String secret = plugins.encryptValue("s3cret");
        assertNotEquals("s3cret", secret);
        // Encrypting the same text twice gives different results, yet both decrypt back to it.
        assertNotEquals(secret, plugins.encryptValue("s3cret"));
        assertEquals("s3cret", plugins.decryptValue(secret));
        plugins.sendMail("tess@desk.test", "Printer", "Fixed");
        // The mail is queued as a MailOutbox row rather than sent.
        assertEquals("Fixed", DataStore.get("MailOutbox", null).getFirstRow("MailOutbox").get("CONTENT"));
    }

    @Test
    void aPluginUsersRequestIsOpenInItsHelpdeskAndIsHeldAndResumed() throws Exception {
        // Requests created for plugin users go to helpdesk 1 and start with status 1.
        plugins.setMDHThreadHelpDesk(1);
        String id = plugins.handleCreateRequest(new JSONObject("{userID: 11, subject: 'VPN down'}")).getJSONObject("request").getString("id");
        assertEquals(1L, DataAccessUtil.getInstance().getRow("WorkOrder", "WORKORDERID", Long.valueOf(id)).get("HELPDESKID"));
        assertEquals(1L, DataAccessUtil.getInstance().getRow("WorkOrderStates", "WORKORDERID", Long.valueOf(id)).get("STATUSID"));
        for (String mode : new String[]{"hold", "unhold"}) {
            // Each mode is posted in both woMode and mode. Holding sets status 2, and resuming
            // sets status 1 again.
            assertTrue(WEB_APP.post("administrator", "/HoldRequest.do", Map.of("woMode", mode, "mode", mode, "workOrderID", id, "addDesc", "x")).body().contains("Success"));
            assertEquals(mode.equals("hold") ? 2L : 1L, DataAccessUtil.getInstance().getRow("WorkOrderStates", "WORKORDERID", Long.valueOf(id)).get("STATUSID"));
        }
    }

    @Test
    void aChangeApprovalIsDecidedOnlyByItsApproverWhilePending() throws Exception {
        // rob is the base card. The refused variants are built from rob.toMap() copies, so the
        // later rob.put does not change them.
        JSONObject rob = new JSONObject("{entity: 'change', entityID: 30, appLevelID: 7, appID: 8, userID: 11, comment: 'ok', action: true}");
        // Rob is not the approver of 8; Tess's 9 is decided; 8 is of no level of change 999.
        for (JSONObject refused : List.of(rob, new JSONObject(rob.toMap()).put("userID", 10).put("appID", 9).put("action", false),
                new JSONObject(rob.toMap()).put("userID", 10).put("entityID", 999))) {
            assertEquals("failed", plugins.handleApprovalAction(refused).getJSONObject("response_status").getString("status"));
        }
        // None of the refusals changed anything: 8 stays undecided and 9 stays Approved.
        assertNull(DataAccessUtil.getInstance().getRow("ApprovalDetails", "APPROVALID", 8L).get("STATUS"));
        assertEquals("Approved", DataAccessUtil.getInstance().getRow("ApprovalDetails", "APPROVALID", 9L).get("STATUS"));
        // Only the real approver, Tess, can decide approval 8 while it is pending.
        assertEquals("Approved", plugins.handleApprovalAction(rob.put("userID", 10)).getJSONObject("approval").getString("status"));
    }
}
