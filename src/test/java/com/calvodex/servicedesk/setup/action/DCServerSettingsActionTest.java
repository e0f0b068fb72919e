/*
 * Tests the DC server settings form endpoint end to end. A local DCServer stub is started once per
 * class on a free port and reads its domains, users, build number and API key from a temporary
 * JSON state file. Each test posts form fields through the WebApp extension as "administrator". It
 * then checks the trimmed text reply and what ended up in DataStore, in the state file, or in the
 * stored "UEM Products" integration configuration. Every test starts from an empty DataStore, the
 * default test licence and a state of build 100400 with key "key-1", and may rewrite that state
 * partway through to switch build or key.
 */
package com.calvodex.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataStore;
import com.calvodex.dcserver.DCServer;
import com.calvodex.license.LicenseAPI;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.test.WebApp;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class DCServerSettingsActionTest {

    @RegisterExtension
    static final WebApp WEB_APP = new WebApp();
    /**
     * Stub shared by every test in the class, so it must be stopped in stopDC or its port stays
     * bound.
     */
    private static HttpServer dc;
    /**
     * Tests rewrite this file to change the stub's answers and read it back to see what the action
     * pushed, such as addConfig or addSites.
     */
    private static Path state;
    /**
     * Held as a string because every form value is a string.
     */
    private static String port;

    @BeforeAll
    static void startDC() throws Exception {
        state = Files.createTempFile("dc-state", ".json");
        // Port 0 lets the system pick a free port, and the next line reads the real one back.
        dc = DCServer.start(0, state);
        port = String.valueOf(dc.getAddress().getPort());
    }

    @AfterAll
    static void stopDC() {
        dc.stop(0);
    }

    @BeforeEach
    void seed() throws Exception {
        // Clearing the store drops the configuration saved by an earlier test, which the first
        // assertNull(config()) relies on.
        DataStore.reset();
        // The licence is process-wide, and usersSoftwareWorkstationsAndLicence changes it, so each
        // test starts from the default again.
        LicenseAPI.setForTest(null, false, false, false);
        writeState(100400, "key-1");
    }

    /**
     * Overwrites the whole file, which also drops anything the action wrote there earlier. admin
     * is a local admin; otto is a CORP admin whose OTP is 4321. Only the build number and API key
     * vary between tests.
     */
    private static void writeState(int build, String apiKey) throws Exception {
        Files.writeString(state, new JSONObject("{domains: [CORP], users: [{name: admin, password: pw, admin: true},"
                + " {name: otto, password: pw, domain: CORP, admin: true, otp: '4321'}], computers: [{resource_id: 1, fqdn_name: pc1.corp}],"
                + " software: [{software_id: 5, software_name: Editor}], scripts: [{script_id: 7, script_name: Cleanup}]}")
                .put("build_number", build).put("api_key", apiKey).toString());
    }

    /**
     * Takes alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its last value. The
     * body is trimmed so replies compare without surrounding whitespace.
     */
    private static String call(String... pairs) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            form.put(pairs[i], pairs[i + 1]);
        }
        return WEB_APP.post("administrator", "/DCServerSettings.do", form).body().trim();
    }

    private static String save(String server, String apiKey) throws Exception {
        // Always points the settings at the stub over http, so only the host and key vary between
        // calls.
        return call("save", "Save", "serverName", server, "serverPort", port, "serverProtocol", "http", "apiKey", apiKey);
    }

    private static JSONObject config() throws Exception {
        // Returns null while nothing is saved, which the tests use to show that a failed save or a
        // Remove left no configuration behind.
        return IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
    }

    @Test
    void saveChecksServerAndKeyAndRemoveClears() throws Exception {
        // A wrong key and an empty server name both fail, with differently cased status words, and
        // neither stores a configuration.
        assertEquals("{status:'Failure', isAIKeyValid:'false'}", save("127.0.0.1", "wrong"));
        assertEquals("{status:'failure'}", save("", "key-1"));
        assertNull(config());
        assertEquals("{status:'success', isServerRunning:'true'}", save("127.0.0.1", "key-1"));
        // The port is stored as a string. assertJson ignores key order.
        assertJson("{server: '127.0.0.1', protocol: http, apiKey: key-1, port: '" + port + "'}", config().toString());
        // After a save, the GET form shows the saved server in an input value.
        assertTrue(WEB_APP.get("administrator", "/DCServerSettings.do").body().contains("value=\"127.0.0.1\""));
        assertEquals("{status:'success', appname:'UEM Products'}", call("remove", "Remove"));
        assertNull(config());
    }

    @Test
    void connectionBuildDomainsAndApiKey() throws Exception {
        save("127.0.0.1", "key-1");
        // The state file's addConfig.serverName shows that CheckConnection pushed the saved
        // settings to the stub.
        assertEquals("<Result>Success</Result>", call("operation", "CheckConnection"));
        assertEquals("127.0.0.1", new JSONObject(Files.readString(state)).getJSONObject("addConfig").get("serverName"));
        // Build 100400 passes the minimum of 100371. The rewrite to 100300 falls below it, so the
        // test expects a Failure status, a DCStatus GlobalConfig value of "3", and "incompatible"
        // from getDomain.
        assertJson("{min_compat_build: 100371, dc_patch_url: 'http://127.0.0.1:" + port + "', status: Success}", call("operation", "CheckDCBuildCompatability"));
        writeState(100300, "key-1");
        assertEquals("Failure", new JSONObject(call("operation", "CheckDCBuildCompatability")).get("status"));
        assertEquals("3", DataStore.get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DCStatus", 0)).getFirstValue("GlobalConfig", "PARAMVALUE"));
        assertEquals("{\"serverStatus\":[\"incompatible\"]}", call("operation", "getDomain", "server", "127.0.0.1", "port", port, "protocol", "http"));
        // The stub's key becomes key-2 while key-1 stays saved, so CheckConnection reports
        // APIFailure. getDomain is given no key and still lists CORP plus Local Authentication.
        writeState(100400, "key-2");
        assertEquals("<Result>APIFailure</Result>", call("operation", "CheckConnection"));
        assertEquals("{\"serverStatus\":[\"CORP\",\"Local Authentication\"]}", call("operation", "getDomain", "server", "127.0.0.1", "port", port, "protocol", "http"));
        int closed;
        // The socket closes when the try block ends, so nothing listens on this port and getDomain
        // must answer notreachable.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals("{\"serverStatus\":[\"notreachable\"]}", call("operation", "getDomain", "server", "127.0.0.1", "port", String.valueOf(closed), "protocol", "http"));
        // The array ends with the "userName" key, so each addAll appends the user name and the
        // remaining pairs. admin gets the stub's current key-2. otto gets an error under Local
        // Authentication and "twofactor" with a uid under CORP.
        String[] server = {"operation", "generateApiKey", "server", "127.0.0.1", "port", port, "protocol", "http", "password", "pw", "userName"};
        assertEquals("{\"apikey\":\"key-2\"}", call(ArrayUtils.addAll(server, "admin", "domainname", "Local Authentication")));
        assertEquals("{\"apikey\":\"error\"}", call(ArrayUtils.addAll(server, "otto", "domainname", "Local Authentication")));
        JSONObject twoFactor = new JSONObject(call(ArrayUtils.addAll(server, "otto", "domainname", "CORP")));
        assertEquals("twofactor", twoFactor.get("apikey"));
        // Reusing the array is allowed because addAll returns new arrays. The uid from the
        // two-factor reply ties the OTP check to that login, so OTP "1" fails and 4321 returns the
        // key.
        server[1] = "otpValidator";
        assertJson("{apikey: error, errordesc: 'Invalid OTP'}", call(ArrayUtils.addAll(server, "otto", "uid", twoFactor.getString("uid"), "userOtp", "1")));
        assertEquals("{\"apikey\":\"key-2\"}", call(ArrayUtils.addAll(server, "otto", "uid", twoFactor.getString("uid"), "userOtp", "4321")));
    }

    @Test
    void onlyAnAdminAsksTheServerOnTheForm() throws Exception {
        // tess has only user, login and account rows. Every operation that contacts the server
        // must answer her with authError.
        DataStore.load(new JSONObject("{AaaUser: [{USER_ID: 10}], AaaLogin: [{LOGIN_ID: 10, USER_ID: 10, NAME: tess}], AaaAccount: [{ACCOUNT_ID: 10, LOGIN_ID: 10}]}"));
        for (String operation : new String[]{"getDomain", "otpValidator", "generateApiKey"}) {
            // The operation name is passed as the failure message, so a failing loop pass shows
            // which operation let tess through.
            assertTrue(WEB_APP.post("tess", "/DCServerSettings.do", Map.of("operation", operation, "server", "127.0.0.1", "port", port, "protocol", "http",
                    "userName", "admin", "password", "pw", "domainname", "Local Authentication")).body().contains("authError"), operation);
        }
    }

    private static void assertJson(String expected, String actual) {
        // similar compares content and ignores key order. The actual text is the failure message.
        assertTrue(new JSONObject(expected).similar(new JSONObject(actual)), actual);
    }

    @Test
    void usersSoftwareWorkstationsAndLicence() throws Exception {
        // The search for "JA" is expected to return only Jane. jdoe does not match, and janet
        // matches the name but has domain '-' and is left out, so matching ignores case.
        DataStore.load(new JSONObject("{AaaLogin: [{LOGIN_ID: 20, NAME: jdoe, DOMAINNAME: CORP}, {LOGIN_ID: 21, NAME: Jane, DOMAINNAME: CORP},"
                + " {LOGIN_ID: 22, NAME: janet, DOMAINNAME: '-'}], Workstation: [{WORKSTATIONID: 30, WORKSTATIONNAME: pc1.corp}]}"));
        assertEquals("{\"usernamelist\":{\"21\":{\"userName\":\"Jane\"}}}", call("operation", "filluserList", "searchString", "JA"));
        // FetchSoftware fails before any settings are saved. After a save it copies software 5 and
        // script 7 into DCSoftware and DCScripts.
        assertEquals("<Result>Failure</Result>", call("operation", "FetchSoftware"));
        save("127.0.0.1", "key-1");
        assertEquals("<Result>Success</Result>", call("operation", "FetchSoftware"));
        assertEquals("Editor", DataStore.get("DCSoftware", new Criteria(Column.getColumn("DCSoftware", "SOFTWAREID"), 5L, 0)).getFirstValue("DCSoftware", "SOFTWARENAME"));
        assertEquals("Cleanup", DataStore.get("DCScripts", null).getFirstValue("DCScripts", "SCRIPTNAME"));
        // remoteControl renders a page for a workstation the stub knows, and authError for
        // pc9.corp, which it does not know.
        assertTrue(call("operation", "AssetAction", "dcaction", "remoteControl", "wsName", "pc1.corp").contains("<p id=\"wsName\">pc1.corp</p>"));
        assertTrue(call("operation", "AssetAction", "dcaction", "remoteControl", "wsName", "pc9.corp").contains("authError"));
        // Under the default licence the workstation search returns nothing and the sites sync
        // returns a form page without pushing addSites. Under "Standard" both work, listing the
        // stub's computer under its resource id 1.
        assertEquals("", call("operation", "fillWorkStationList", "searchString", "pc"));
        assertTrue(call("syncToDC", "true", "syncDataToDC", "sites").contains("<form"));
        assertFalse(new JSONObject(Files.readString(state)).has("addSites"));
        LicenseAPI.setForTest("Standard", true, false, false);
        // The finally block resets the licence even if an assertion fails, so later tests in the
        // JVM do not inherit it.
        try {
            assertEquals("{\"workstationlist\":{\"1\":{\"WorkstationName\":\"pc1.corp\"}}}", call("operation", "fillWorkStationList", "searchString", "pc"));
            assertEquals("<Result>Success</Result>", call("syncToDC", "true", "syncDataToDC", "sites"));
            assertTrue(new JSONObject(Files.readString(state)).has("addSites"));
        } finally {
            LicenseAPI.setForTest(null, false, false, false);
        }
    }
}
