/*
 * Drives AIAjaxServlet through an embedded web app as administrator, each command sent as a GET
 * query or a POST form, and checks both the JSON answers and the rows the commands write. Before
 * each test the store holds two disabled AI modules, workorder 100 with an approval prediction,
 * and two pending suggestions. The tests cover prediction from the default data sets, verifying a
 * prediction once, discarding and postponing suggestions, switching the bot, enabling a prediction
 * that needs a licence, and training from the wizard's data. Tests that change the licence or
 * sd.home restore them in finally.
 */
package com.calvodex.servicedesk.sdpai.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataStore;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.license.LicenseAPI;
import com.calvodex.servicedesk.test.WebApp;

import java.io.File;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class AIAjaxServletTest {

    /**
     * Static, so one web app serves every test in the class while the store is reset per test.
     */
    @RegisterExtension
    static final WebApp webApp = new WebApp();

    @BeforeEach
    void seed() {
        DataStore.reset();
        // Both modules start disabled; prediction 1 belongs to workorder 100, whose requester is
        // user 2.
        DataStore.load(new JSONObject("{AI_Module: [{MODULEID: 10, HELPDESKID: 1, MODULE: general, ACTIONNAME: approvalprediction, ACTION_ENABLED: false},"
                + " {MODULEID: 11, HELPDESKID: 1, MODULE: request, ACTIONNAME: reopenprediction, ACTION_ENABLED: false}],"
                + " WorkOrder: [{WORKORDERID: 100, TITLE: 'New laptop', REQUESTERID: 2, HELPDESKID: 1}],"
                + " ZIA_ApprovalPrediction: [{ID: 1, MODULE: Request, WORKORDERID: 100, MAILCONTENT: 'Fine with me, go ahead', PREDICTION: Approve}],"
                + " ZIA_Suggestion: [{WORKORDERID: 100, ACTION: templateprediction, SUGGESTION: 7, STATUS: pending},"
                + " {WORKORDERID: 100, ACTION: categoryprediction, SUGGESTION: 3, STATUS: pending}]}"));
    }

    private static JSONObject get(String query) throws Exception {
        // Reads the body as a JSON object, so a non-JSON body fails the test.
        return new JSONObject(webApp.get("administrator", "/AIAjaxServlet?" + query).body());
    }

    private static HttpResponse<String> post(Map<String, String> form) throws Exception {
        // Returns the whole response, so tests can check the status code as well as the body.
        return webApp.post("administrator", "/AIAjaxServlet", form);
    }

    private static Row row(String table, String column, Object value) {
        // Returns null when no row matches, which the licence test relies on.
        return DataStore.get(table, new Criteria(Column.getColumn(table, column), value, 0)).getFirstRow(table);
    }

    private static String predict(String action, String text) throws Exception {
        // The text is URL-encoded because it has spaces and commas; only the predicted action is
        // returned.
        return get("command=getQueryResult&action=" + action + "&testdata=" + URLEncoder.encode(text, StandardCharsets.UTF_8)).getString("action");
    }

    @Test
    void getQueryResultPredictsFromTheDefaultDataSet() throws Exception {
        assertEquals("Approved", predict("approvalprediction", "Yes, approved, please go ahead"));
        assertEquals("Rejected", predict("approvalprediction", "No, I reject it, not in the budget"));
        assertEquals("Reopen", predict("reopenprediction", "The same error is still there"));
        // Text that matches nothing in the data set gives Unknown.
        assertEquals("Unknown", predict("approvalprediction", "zzz"));
    }

    @Test
    void getDataShowsTheDataSetOfTheAction() throws Exception {
        JSONObject data = get("command=getData&action=approvalprediction");
        assertEquals("success", data.getString("status"));
        assertEquals("I approve this request", data.getJSONArray("positiveData").getString(0));
        // With six negative and six positive lines, is_balanced is true; not_yet_enabled is true
        // because module 10 is disabled.
        assertEquals(6, data.getJSONArray("negativeData").length());
        assertEquals(6, data.getInt("positiveCount"));
        assertEquals(true, data.getBoolean("not_yet_enabled"));
        assertEquals(true, data.getBoolean("is_balanced"));
    }

    @Test
    void aVerificationIsRecordedInTheHistoryOnce() throws Exception {
        // ziaid 1 names the seeded approval prediction.
        Map<String, String> form = Map.of("command", "updateUnknownVerification", "ziaid", "1", "verifiedas", "invalid",
                "action", "approvalprediction", "frommodule", "request");
        assertEquals("success", new JSONObject(post(form).body()).getString("status"));
        Row prediction = row("ZIA_ApprovalPrediction", "ID", 1L);
        // The verifier is stored as user 2.
        assertEquals(2L, prediction.getLong("VERIFIEDBY"));
        assertEquals(false, prediction.get("ISVALID"));
        Row history = row("ZIA_VerificationHistory", "ENTITYID", 100L);
        assertEquals("Invalid prediction", history.get("VERIFIEDAS"));
        // The stored prediction Approve is recorded in the history as Approved.
        assertEquals("Approved", history.get("PREDICTION"));
        // Notification type zia_action_verify goes to user 2, the requester of workorder 100.
        assertEquals("zia_action_verify", row("ZIA_Notification", "USERID", 2L).get("TYPE"));
        // Posting the same verification again does not record it twice.
        assertEquals("alreadyverified", new JSONObject(post(form).body()).getString("status"));
    }

    @Test
    void discardAndRemindLaterChangeTheSuggestion() throws Exception {
        Map<String, String> discard = Map.of("command", "discardZiaSuggestion", "woId", "100", "action", "templateprediction", "tempId", "7");
        // Discarding a pending suggestion returns 200; a second discard returns 400 because the
        // suggestion is no longer pending.
        assertEquals(200, post(discard).statusCode());
        assertEquals("discarded", row("ZIA_Suggestion", "ACTION", "templateprediction").get("STATUS"));
        assertEquals(400, post(discard).statusCode());
        Map<String, String> remind = Map.of("command", "remindLaterZiaSuggestion", "woId", "100", "action", "categoryprediction");
        assertEquals("success", new JSONObject(post(remind).body()).getString("status"));
        // A second remind-later fails, and the suggestion stays pending throughout.
        assertEquals("failure", new JSONObject(post(remind).body()).getString("status"));
        assertEquals("pending", row("ZIA_Suggestion", "ACTION", "categoryprediction").get("STATUS"));
    }

    @Test
    void enableAndDisableBotFlipItsStatus() throws Exception {
        post(Map.of("command", "enable_bot"));
        // The bot status is kept in the global config value ZIABOT_STATUS under category ZIA.
        assertEquals("enabled", GlobalConfigUtil.getInstance().getGlobalConfigValue("ZIABOT_STATUS", "ZIA"));
        assertEquals("success", new JSONObject(post(Map.of("command", "disable_bot")).body()).getString("status"));
        assertEquals("disabled", GlobalConfigUtil.getInstance().getGlobalConfigValue("ZIABOT_STATUS", "ZIA"));
    }

    @Test
    void enablingAPredictionNeedsALicenceAndTrainsIt() throws Exception {
        Map<String, String> enable = Map.of("command", "updatePrediction", "actionname", "approvalprediction");
        // Without the licence, enabling fails and no training job is created.
        assertEquals("failure", new JSONObject(post(enable).body()).getString("status"));
        assertNull(row("ZIA_TrainingJob", "MODULEID", 10L));
        // The licence is reset in finally so later tests see it off again.
        LicenseAPI.setForTest(null, false, false, true);
        try {
            JSONObject result = new JSONObject(post(enable).body());
            assertEquals("Approval prediction is enabled.", result.getString("message"));
            // The job trains on 12 rows, the six positive and six negative lines of the data set.
            assertEquals(12L, row("ZIA_TrainingJob", "MODULEID", 10L).getLong("ROWCOUNT"));
            assertEquals(true, row("AI_Module", "MODULEID", 10L).get("ACTION_ENABLED"));
        } finally {
            LicenseAPI.setForTest(null, false, false, false);
        }
    }

    @Test
    void theWizardsDataIsLearntAndTheDefaultRestored(@TempDir Path dir) throws Exception {
        String home = System.getProperty("sd.home");
        // The ZIA data in the working directory is copied so that learning and restoring change
        // only the temporary copy.
        FileUtils.copyDirectory(new File("ZIA"), dir.resolve("ZIA").toFile());
        System.setProperty("sd.home", dir.toString());
        LicenseAPI.setForTest(null, false, false, true);
        try {
            // getModifiedData with no data lines fails.
            assertEquals("failure", new JSONObject(post(Map.of("command", "getModifiedData", "action", "reopenprediction", "fromVal", "ziaconfiguration")).body()).getString("status"));
            assertEquals("success", new JSONObject(post(Map.of("command", "getModifiedData", "action", "reopenprediction", "fromVal", "ziaconfiguration",
                    "positiveData", "The flux capacitor broke again", "negativeData", "Thanks, fixed", "positiveCount", "0", "negativeCount", "0")).body()).getString("status"));
            // After learning the added line, text from it predicts Reopen.
            assertEquals("Reopen", predict("reopenprediction", "flux capacitor"));
            assertEquals("success", new JSONObject(post(Map.of("command", "restoreDefaultData", "action", "reopenprediction", "fromVal", "ziaconfiguration")).body()).getString("status"));
            // Restoring the default drops the learnt line, so the same text is Unknown again.
            assertEquals("Unknown", predict("reopenprediction", "flux capacitor"));
        } finally {
            LicenseAPI.setForTest(null, false, false, false);
            // The earlier sd.home is put back, or cleared if there was none, so other tests
            // resolve their files as before.
            if (home == null) {
                System.clearProperty("sd.home");
            } else {
                System.setProperty("sd.home", home);
            }
        }
    }

    @Test
    void aMissingZiaidOrAnUnknownCommandFails() throws Exception {
        // Without a ziaid the verification fails.
        assertEquals("failure", new JSONObject(post(Map.of("command", "updateTechVerification", "action", "approvalprediction")).body()).getString("status"));
        // An unknown GET command gets a message, while an unknown POST command gets status
        // failure.
        assertEquals("This operation is not supported.", get("command=noSuchCommand").getString("message"));
        assertEquals("failure", new JSONObject(post(Map.of("command", "noSuchCommand")).body()).getString("status"));
    }
}
