/*
 * Stores UEM server settings as JSON keys server, port, protocol and apiKey through
 * IntegrationUtil. It checks a server with DCUtil calls, turning each reply or connection failure
 * into a result string or flag. validateDCServerSettings checks settings given directly.
 * requestValidateAPIKey and testDCConnection ask whatever DCUtil reports as configured.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.utils.DCUtil;

import java.net.ConnectException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/** The UEM/DC server integration: its stored settings, the API key check, the connection check and the server's status. */
public class DCBundlingUtil {

    private static Logger logger = Logger.getLogger(DCBundlingUtil.class.getName());
    private static final DCBundlingUtil INSTANCE = new DCBundlingUtil();

    /** The integration service whose configuration holds the server, port, protocol and apiKey. */
    public static final String SERVICE_NAME = "UEM Products";
    public static final String DC_USER_AGENT = "ServiceDesk-UEM-Integration";
    public static final int DC_STATUS_SDP_UNSUPPORTED_VERSION = 3;
    public static final String BUILD_PATH = "desktop/serverinfo";
    private static final String VALIDATE_PATH = "desktop/validateapikey";
    /**
     * The error_code value that validateDCServerSettings maps to invalid_apikey.
     */
    private static final String INVALID_API_KEY = "10002";

    public static DCBundlingUtil getInstance() {
        return INSTANCE;
    }

    public String getIntegProdName() {
        return SERVICE_NAME;
    }

    /**
     * Checks the server given with the API key: "success", "invalid_apikey" when the server refuses
     * the key, "notreachable" when nothing answers, "failure" for another error reply.
     */
    public String validateDCServerSettings(String protocol, String serverName, String port, String apiKey) throws Exception {
        // A null or blank server name fails before any network call.
        if (serverName == null || serverName.trim().isEmpty()) {
            throw new IllegalArgumentException("The UEM server name is empty");
        }
        try {
            JSONObject reply = new JSONObject(DCUtil.getInstance().commonAPICallDC(DCUtil.getDCServerProps(protocol, serverName, port, VALIDATE_PATH), false, apiKey));
            // A status of success, in any letter case, wins. Otherwise error_code 10002 gives
            // invalid_apikey and any other reply gives failure. A reply that is not JSON throws
            // from the constructor.
            return "success".equalsIgnoreCase(reply.optString("status")) ? "success" : INVALID_API_KEY.equals(reply.optString("error_code")) ? "invalid_apikey" : "failure";
        } catch (ConnectException e) {
            // Only a ConnectException counts as notreachable; other exceptions propagate.
            return "notreachable";
        }
    }

    /** Stores the server settings and API key in the integration's configuration. */
    public static void updateSDPServerInfo(HttpServletRequest request, String serverName, String port, String protocol, String apiKey) throws Exception {
        JSONObject config = IntegrationUtil.getInstance().getIntegrationServiceConfiguration(SERVICE_NAME);
        // Merges into the stored object, so keys other than these four survive. A missing
        // configuration starts from an empty object.
        config = config == null ? new JSONObject() : config;
        config.put("server", serverName).put("port", port).put("protocol", protocol).put("apiKey", apiKey);
        IntegrationUtil.getInstance().updateIntegrationServiceConfiguration(config, SERVICE_NAME);
    }

    /** Whether the configured server takes the stored API key: "true"/"false"; null when no server is configured or it cannot be asked. */
    public String requestValidateAPIKey() {
        try {
            Properties prop = DCUtil.getDCServerProps(VALIDATE_PATH);
            // When no server is configured, returns null without a call. Otherwise returns "true"
            // or "false" from the reply's status.
            return prop == null ? null : String.valueOf("success".equalsIgnoreCase(new JSONObject(DCUtil.getInstance().commonAPICallDC(prop, true, null)).optString("status")));
        } catch (Exception e) {
            // Every failure, including a non-JSON reply, is logged at INFO and becomes null, so
            // callers see three outcomes.
            logger.log(Level.INFO, "The UEM server API key could not be checked: {0}", e.getMessage());
            return null;
        }
    }

    /** Whether the configured server answers; an SSL failure is thrown. */
    public boolean testDCConnection() throws Exception {
        Properties prop = DCUtil.getDCServerProps(BUILD_PATH);
        try {
            // "Answers" means a JSON reply with a status key of any value. With no configured
            // server, returns false without a call.
            return prop != null && new JSONObject(DCUtil.getInstance().commonAPICallDC(prop, true, null)).has("status");
        } catch (ConnectException e) {
            // Only a connection failure becomes false; other exceptions, such as SSL errors, reach
            // the caller.
            return false;
        }
    }

    /** Records the server's status (GlobalConfig DCStatus of the integration's category). */
    public void setDCStatus(int status) throws Exception {
        // Stored with the service name as category and status as decimal text.
        GlobalConfigUtil.getInstance().setGlobalConfigValue("DCStatus", SERVICE_NAME, String.valueOf(status));
    }

    /** The configured server's address, where its upgrade is taken; null when none is configured. */
    public static String getDCUpgradeLink() throws Exception {
        return DCUtil.getDCServerUrl();
    }
}
