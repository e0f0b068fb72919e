/*
 * Calls the configured UEM/DC server over HTTP and caches its menu-mode options. Call properties
 * (protocol, hostName, port, servlet) are built from explicit values or from the stored
 * integration configuration, then turned into a URL. Each call carries either the configured API
 * key or a caller's token. getMessageResponse unwraps replies and throws on a non-success status.
 * The menu cache is a static concurrent map, filled on the first read of each option and emptied
 * by resetDCMenuMap.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.setup.action.DCServerSettingsAction;

import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/** Calls to the UEM/DC server's API and the DC menu options. */
public class DCUtil {

    private static final DCUtil INSTANCE = new DCUtil();
    /** The DC menu options (GlobalConfig category DESKTOPCENTRAL), read once until reset. */
    private static final Map<String, String> DC_MENU_MAP = new ConcurrentHashMap<>();

    public static DCUtil getInstance() {
        return INSTANCE;
    }

    /** Properties of a call to an API path of the server given. */
    public static Properties getDCServerProps(String protocol, String host, String port, String apiPath) {
        Properties prop = new Properties();
        prop.put("protocol", protocol);
        prop.put("hostName", host);
        prop.put("port", port);
        // The servlet path always starts with /api/ and the version constant; for example, apiPath
        // "desktop/scripts" becomes "/api/<version>/desktop/scripts".
        prop.put("servlet", "/api/" + DCServerSettingsAction.desktopCentralAPIVersion + "/" + apiPath);
        return prop;
    }

    /** Properties of a call to an API path of the configured server; null when none is configured. */
    public static Properties getDCServerProps(String apiPath) throws Exception {
        JSONObject config = IntegrationUtil.getInstance().getIntegrationServiceConfiguration(DCBundlingUtil.SERVICE_NAME);
        // The port is read with get().toString(), so a numeric or a string port both work. A
        // missing protocol or server makes getString throw.
        return config == null ? null : getDCServerProps(config.getString("protocol"), config.getString("server"), config.get("port").toString(), apiPath);
    }

    /** protocol://hostName[:port] of the properties. */
    private static String getServerUrl(Properties prop) {
        String port = prop.getProperty("port");
        return prop.getProperty("protocol") + "://" + prop.getProperty("hostName") + (port == null || port.isEmpty() ? "" : ":" + port);
    }

    /** The configured server's address; null when none is configured. */
    public static String getDCServerUrl() throws Exception {
        // Passes an empty API path only to reuse the configuration lookup; getServerUrl ignores
        // the servlet property.
        Properties prop = getDCServerProps("");
        return prop == null ? null : getServerUrl(prop);
    }

    public String commonAPICallDC(Properties prop, boolean useAPIKey, String authToken) throws Exception {
        return commonAPICallDC(prop, useAPIKey, authToken, null, null);
    }

    /**
     * Calls the server's servlet (protocol://hostName:port servlet of prop): a GET, or a POST of the body.
     * It authorizes with the configured API key when useAPIKey, else with the token given (if any).
     */
    public String commonAPICallDC(Properties prop, boolean useAPIKey, String authToken, JSONObject body, String contentType) throws Exception {
        String url = getServerUrl(prop) + prop.getProperty("servlet");
        // A null body means GET. Any other body means POST, with the JSON sent as UTF-8 text under
        // the content type given.
        HttpMethodBase method = body == null ? new GetMethod(url) : new PostMethod(url);
        if (body != null) {
            ((PostMethod) method).setRequestEntity(new StringRequestEntity(body.toString(), contentType, "UTF-8"));
        }
        method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        // When useAPIKey is set, authToken is ignored. A null or empty credential sends no
        // Authorization header.
        String auth = useAPIKey ? DCCommonUtil.getInstance().getDCApiKey() : authToken;
        if (auth != null && !auth.isEmpty()) {
            method.setRequestHeader("Authorization", auth);
        }
        try {
            // A new HttpClient is used for each call. The body is returned whatever the HTTP
            // status; getMessageResponse is what rejects an unsuccessful reply.
            new HttpClient().executeMethod(method);
            return method.getResponseBodyAsString();
        } finally {
            // Releasing in finally returns the connection even when executing the request or
            // reading the body throws.
            method.releaseConnection();
        }
    }

    /** The server's build number, asked with the token of a signed-in user. */
    public int getDCBuildNumberUsingAPI(String authToken, Properties prop) throws Exception {
        // Rebuilds the properties from the caller's server fields, so the build path replaces
        // whatever servlet the caller's properties held. The user's token, not the API key,
        // authorizes this call.
        Properties buildProp = getDCServerProps(prop.getProperty("protocol"), prop.getProperty("hostName"), prop.getProperty("port"), DCBundlingUtil.BUILD_PATH);
        return getMessageResponse(commonAPICallDC(buildProp, false, authToken)).getJSONObject("serverinfo").getInt("build_number");
    }

    /** The message_response of a reply; an error reply throws with its description. */
    public static JSONObject getMessageResponse(String reply) throws Exception {
        JSONObject replyObj = new JSONObject(reply);
        // The status is compared ignoring case. A missing status counts as failure, and the
        // message may then show a null code or an empty description.
        if (!"success".equalsIgnoreCase(replyObj.optString("status"))) {
            throw new Exception("UEM server error " + replyObj.opt("error_code") + ": " + replyObj.optString("error_description"));
        }
        return replyObj.getJSONObject("message_response");
    }

    /** The configured server's reply to an API path, asked with the configured API key. */
    public static JSONObject callConfiguredDC(String apiPath) throws Exception {
        Properties prop = getDCServerProps(apiPath);
        if (prop == null) {
            throw new Exception("No UEM server is configured");
        }
        return getMessageResponse(INSTANCE.commonAPICallDC(prop, true, null));
    }

    /** Software id to name, from the configured server's software inventory. */
    public Hashtable getSoftwaresFromDC() throws Exception {
        return getNamesFromDC("inventory/software", "software", "software_id", "software_name");
    }

    /** Script id to name, from the configured server's scripts. */
    public Hashtable getScriptsFromDC() throws Exception {
        return getNamesFromDC("desktop/scripts", "scripts", "script_id", "script_name");
    }

    private Hashtable getNamesFromDC(String apiPath, String listName, String idKey, String nameKey) throws Exception {
        JSONArray list = callConfiguredDC(apiPath).getJSONArray(listName);
        Hashtable<Long, String> names = new Hashtable<>();
        for (int i = 0; i < list.length(); i++) {
            // Ids are read as longs, and a repeated id keeps the last name seen. A missing key
            // makes getLong or getString throw.
            names.put(list.getJSONObject(i).getLong(idKey), list.getJSONObject(i).getString(nameKey));
        }
        return names;
    }

    public static String getDCPluginOption() {
        return getDCMenuOption("DC_PLUGIN_MODE");
    }

    public static String getDCMDMPluginOption() {
        return getDCMenuOption("DC_MDM_PLUGIN_MODE");
    }

    private static String getDCMenuOption(String option) {
        // computeIfAbsent reads a setting once per option. If showLogo returns null, nothing is
        // stored and the next call reads the setting again.
        return DC_MENU_MAP.computeIfAbsent(option, key -> ServiceDeskUtil.getInstance().showLogo("DESKTOPCENTRAL", key));
    }

    /** Drops the menu options read, so the next read takes the current settings. */
    public static void resetDCMenuMap() {
        DC_MENU_MAP.clear();
    }
}
