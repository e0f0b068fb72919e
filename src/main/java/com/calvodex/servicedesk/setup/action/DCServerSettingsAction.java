/*
 * Handles the admin requests that link this help desk to a remote endpoint-management server,
 * stored as the "UEM Products" integration configuration. The single execute method picks one
 * branch from the form's save, remove and sync flags or from the operation field, and most
 * branches write a short JSON-like or "<Result>" body straight to the response and return null so
 * that Struts forwards nowhere. The getDomain, generateApiKey and otpValidator operations form a
 * login sequence: list the login domains, sign in with a user name and password, then, if
 * two-factor login is on, send the OTP with the returned uid, each step ending in an API key or a
 * status token. All three register the global HttpClient scheme "dcsethttps" for HTTPS targets,
 * and the shared static desktopCentralAPIVersion supplies the version segment of most remote API
 * paths.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.form.AssociatedApplicationsForm;
import com.calvodex.servicedesk.ssl.util.DCSSLProtocolSocketFactory;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.FormUtil;

import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Struts action whose execute method checks its branches in a fixed order: asset actions first,
 * then save, then remove, then the operation values, and the default form load last.
 */
public class DCServerSettingsAction extends Action {

    private static Logger logger = Logger.getLogger(DCServerSettingsAction.class.getName());

    /**
     * Public static and mutable, so any change affects every later request. It becomes the version
     * segment of the Discover, OTPValidate and computers paths, for example
     * "/api/1.4/desktop/Discover". The generateApiKey branch writes "/api/1.4" directly and does
     * not read this field.
     */
    public static String desktopCentralAPIVersion = "1.4";

    /**
     * Returns null whenever a branch has already written the response body. Otherwise it forwards
     * to "AuthError", "assetAction" or "null". A save request that is missing the server name,
     * port or protocol writes nothing and falls through to the final forward "null".
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Built outside the try block so that the outer catch can still look up the failure
        // message.
        SDResourceBundle bnd = new SDResourceBundle(request);
        try {
            request.setAttribute("tabName", bnd.getString("sdp.header.admin"));
            AssociatedApplicationsForm settingsForm = (AssociatedApplicationsForm) form;

            String save = settingsForm.getSave();
            String remove = settingsForm.getRemove();
            String serverName = settingsForm.getServerName();
            String serverPort = settingsForm.getServerPort();
            String serverProtocol = settingsForm.getServerProtocol();
            String operation = settingsForm.getOperation();
            String dcAPIkey = settingsForm.getApiKey();
            String syncToDC = settingsForm.getSyncToDC();
            String syncDataToDC = settingsForm.getSyncDataToDC();

            // Runs before any role check. When the dcaction parameter is missing, processing goes
            // on to the save, remove and operation branches below.
            if(operation!=null && operation.equalsIgnoreCase("AssetAction")){
                String action = request.getParameter("dcaction");
                if(action!=null){
                    request.setAttribute("action",String.valueOf(action));
                    String wsName = request.getParameter("wsName");
                    // The "chatUser" action skips the workstation check, but wsName is still
                    // passed on to the view.
                    if(wsName!=null && !"chatUser".equalsIgnoreCase(action)){
                        // A null id means no workstation matched the name.
                        Long wsId = AssetUtil.getInstance().getWorkstationId(wsName,null,false);
                        // Per-user permission is checked only when restricted access is on, the
                        // workstation was found and the Assets module is enabled. If any of these
                        // is false, no per-user check happens here.
                        if(ServiceDeskUtil.getInstance().isRestrictedAccess() && wsId!=null && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
                            boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId);
                            if(!isUserAllowedToViewAsset){
                                String errorMsg = bnd.getString("sdp.common.userprivilege");
                                request.setAttribute("technicianAllowed", "false");
                                request.setAttribute("ErrorMsg", errorMsg);
                                return mapping.findForward("AuthError");
                            }
                        }else if(wsId==null && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
                            String errorMsg = bnd.getString("sdp.common.userprivilege");
                            request.setAttribute("technicianAllowed", "false");
                            request.setAttribute("ErrorMsg", errorMsg);
                            return mapping.findForward("AuthError");
                        }
                    }
                    if(wsName!=null){
                        request.setAttribute("wsName",wsName);
                    }
                    return mapping.findForward("assetAction");
                }
            }
            if (save != null) {
                // Saving requires the SDAdmin role. A non-admin is sent to "AuthError" before
                // anything is validated or persisted.
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                  return mapping.findForward("AuthError");
                }
                settingsForm.setSave(null);
                if (serverName != null && serverPort != null && serverProtocol != null) {

                    try {
                        // The result is a plain string. "invalid_apikey" stops the save at once,
                        // "success" means the server answered, and any other value, including
                        // null, is treated as "not running".
                        String validationResult = DCBundlingUtil.getInstance().validateDCServerSettings(serverProtocol, serverName, serverPort, dcAPIkey);

                        if(validationResult!=null && validationResult.equalsIgnoreCase("invalid_apikey")){
                        	PrintWriter out = response.getWriter();
                            // The body uses single-quoted keys and values, so it is not strict
                            // JSON. Any change must still match whatever parses it.
                            out.print("{status:'Failure', isAIKeyValid:'false'}");
                            out.close();
                            return null;
                        }
                        // Comparing from the literal side makes a null validation result give
                        // false instead of throwing.
                        Boolean isServerRunning = "success".equalsIgnoreCase(validationResult);

                        // Settings are persisted and the schedule switched only when the server
                        // answered. The schedule's task input is disabled first, then its critical
                        // task input is enabled with the "DCOperationsTemplate" template.
                        if (isServerRunning) {
                            DCBundlingUtil.updateSDPServerInfo(request,serverName, serverPort, serverProtocol, dcAPIkey);
                            CalendarScheduler.disableTaskInputForSchedule("DCSchedule");
                            CalendarScheduler.enableCriticalTaskInputForSchedule("DCSchedule", "DCOperationsTemplate");
                        }
                        /**
                         * We use ajax for handling the response from dc....so there is no need to forward the Action......
                         */
                        PrintWriter out = response.getWriter();
                        // Status is 'success' even when the server is down, so the caller must
                        // also read isServerRunning. For example, a validation result of "failure"
                        // writes {status:'success', isServerRunning:'false'} and saves nothing.
                        out.print("{status:'success', isServerRunning:'" + isServerRunning + "'}");
                        out.close();
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "UEM Product Settings", DCBundlingUtil.getInstance().getIntegProdName() + " configured for server running at " + serverProtocol + "://" + serverName + ":" + serverPort, " ", 2, 1);
                        return null;
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while saving the DCServer settings : " + e.getMessage(), e);
                        ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.DCServerSettingsAction.failure.save"), true);

                        PrintWriter out = response.getWriter();
                        // Certificate problems are detected only by searching the exception
                        // message for "PKIX" or "SSLHandshakeException". A null message always
                        // falls to the generic 'failure' status.
                        if (e.getMessage() != null && ((e.getMessage().indexOf("PKIX") >= 0) || (e.getMessage().indexOf("SSLHandshakeException") >= 0))) {
                            // Rebranded installs get their own HTTPS failure status so the caller
                            // can show a different message.
                            if (SDDataManager.getInstance().isRebranded()) {
                                out.print("{status:'Failure-HTTPS-rebranded'}");
                            } else {
                                out.print("{status:'Failure-HTTPS'}");
                            }
                        } else {
                            out.print("{status:'failure'}");
                        }

                        out.close();
                        return null;
                    }
                }
            } else {
                if (remove != null) {
                    // Removal also requires SDAdmin.
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                        return mapping.findForward("AuthError");
                    }
                    try {
                        // Only the server, port, protocol and apiKey keys are removed. Every other
                        // key in the stored configuration is written back unchanged.
                        JSONObject configObj = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
                        configObj.remove("server");
                        configObj.remove("port");
                        configObj.remove("protocol");
                        configObj.remove("apiKey");
                        IntegrationUtil.getInstance().updateIntegrationServiceConfiguration(configObj, "UEM Products");

                        // The form fields are cleared and the schedule's task input disabled only
                        // after the configuration update succeeds. An exception before that skips
                        // both.
                        settingsForm.clearAllFileds(true);
                        CalendarScheduler.disableTaskInputForSchedule("DCSchedule");
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "UEM Product Settings", "UEM Product integration removed", " ", 2, 3);

                        PrintWriter out = response.getWriter();
                        out.print("{status:'success', appname:'UEM Products'}");
                        out.close();

                        return null;
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while removing the DCServer settings : " + e.getMessage(), e);

                        PrintWriter out = response.getWriter();
                        // A failure here is reported as a "<Result>" tag, while success uses the
                        // JSON-like form, so the caller has to handle both shapes.
                        out.print("<Result>Failure</Result>");
                        out.close();
                        return null;
                    }
                } else if(ServiceDeskUtil.isMSPLicense() && syncToDC!=null){
                     try{
                        if(syncDataToDC!=null && syncDataToDC.equalsIgnoreCase("mail")){
                            boolean status = DCCommonUtil.getInstance().updateMailServerSettings(request);
                            // sendStatusMessage turns the boolean into a Success or Failure tag
                            // and closes the writer.
                            sendStatusMessage(response, status);
                        }else if(syncDataToDC!=null && syncDataToDC.equalsIgnoreCase("sites")){
                            boolean status = DCCommonUtil.getInstance().syncronizeAllSitestoDC(request);
                            sendStatusMessage(response, status);
                        }
                    }catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while removing the DCServer settings : " + e.getMessage(), e);
                        // A thrown exception is reported the same way as a false status, as
                        // "<Result>Failure</Result>".
                        sendStatusMessage(response, false);
                     }
                     return null;
                }else if(operation!=null && operation.equalsIgnoreCase("CheckDCBuildCompatability")){
                    // Both outcomes add the minimum compatible build and the upgrade link, so the
                    // client can show what to install when the check fails.
                    boolean isDCCompatible = DCCommonUtil.getInstance().checkDCBuildCompatability();
                    // The content type is set before getWriter is called, which the servlet API
                    // requires for it to take effect.
                    response.setContentType("application/json");
                    PrintWriter out = response.getWriter();
                    JSONObject result = new JSONObject();
                    if(isDCCompatible){
                        // On success the cached menu map is reset. On failure the integration
                        // status is set to unsupported-version.
                        DCUtil.resetDCMenuMap();
                        result.put("status", "Success");
                    }else{
                        DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_SDP_UNSUPPORTED_VERSION);
                        result.put("status", "Failure");
                    }
                    result.put("min_compat_build", UEMMetaDataUtil.getCompatibleBuildNumber());
                    result.put("dc_patch_url", DCBundlingUtil.getDCUpgradeLink());
                    out.print(result);
                    out.close();
                    return null;
                }else if (operation != null && operation.equalsIgnoreCase("CheckConnection")) {
                    boolean isServerRunning = false;
                    boolean isCertError = false;
                    // Exceptions from the connection test are swallowed. Only a message containing
                    // "PKIX" is remembered, as a certificate error, and any other failure just
                    // leaves isServerRunning false.
                    try {
                        isServerRunning = DCBundlingUtil.getInstance().testDCConnection();
                    } catch (Exception ex) {
                        if (ex.getMessage() != null && ex.getMessage().indexOf("PKIX") >= 0) {
                            isCertError = true;
                        }
                    }

                    PrintWriter out = response.getWriter();
                    // The API key check runs even when the connection failed. A result of exactly
                    // "false" (any case) returns APIFailure before any other outcome is reported.
                    String isAPIValid = DCBundlingUtil.getInstance().requestValidateAPIKey();
                    if(isAPIValid!=null && isAPIValid.equalsIgnoreCase("false")){
                         out.print("<Result>APIFailure</Result>");
                         return null;
                    }
                    // When the server answers, this server's own address is sent back to it
                    // through DCRequestServlet with action=addConfig. The request uses the stored
                    // API key in both the query and the connection.
                    if (isServerRunning) {
                        JSONObject configObj = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
                        String appApiKey = DCCommonUtil.getInstance().getDCApiKey();
                        String servletUrl = "DCRequestServlet?action=addConfig&apiKey=" + appApiKey;

                        StringBuffer url = new StringBuffer(servletUrl);
                        url.append("&serverProtocol=");
                        url.append(ServiceDeskUtil.getInstance().getScheme());
                        url.append("&serverName=");
                        // The web URL is split at its last colon. For "host:8080" the request
                        // carries serverName "host" and serverPort "8080". Without any colon, the
                        // whole value is sent as the name and the port is left empty.
                        String sdUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
                        String port = "";
                        if (sdUrl.lastIndexOf(":") > -1) {
                            port = sdUrl.substring(sdUrl.lastIndexOf(":") + 1);
                            sdUrl = sdUrl.substring(0, sdUrl.lastIndexOf(":"));
                        }
                        url.append(sdUrl);
                        url.append("&serverPort=");
                        url.append(port);
                        String isShowDCMenu = DCUtil.getDCPluginOption();
                        String isShowDCMDMMenu = DCUtil.getDCMDMPluginOption();
                        url.append("&isPlugInMode=");
                        // Plug-in mode is "true" if either the main plug-in option or the MDM
                        // plug-in option equals "true". Otherwise it is "false".
                        if((isShowDCMDMMenu!=null && isShowDCMDMMenu.equalsIgnoreCase("true")) || (isShowDCMenu!=null && isShowDCMenu.equalsIgnoreCase("true")) ){
                            url.append("true");
                        }else{
                            url.append("false");
                        }

                        try {
                            String contentType = "text/xml; charset=\"UTF-8\"";
                            URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(url.toString(), contentType, true, true, true, appApiKey);
                            Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
                            Element root = doc.getDocumentElement();
                            // The callback counts as saved if any ServerStatus element has
                            // status="success". A ServerStatus element without a status attribute
                            // throws inside this try and is logged at INFO by the catch below.
                            NodeList list = root.getElementsByTagName("ServerStatus");
                            boolean dcConfigSaved = false;
                            for (int i = 0; i < list.getLength(); i++) {
                                Node node = list.item(i);

                                String status = node.getAttributes().getNamedItem("status").getNodeValue();
                                if (status.equals("success")) {
                                    dcConfigSaved = true;
                                }
                            }

                            // A failed callback is only logged. The outcome reported to the client
                            // still depends only on isServerRunning.
                            if (!dcConfigSaved) {
                                logger.log(Level.INFO, "Unknown error while trying to save SDP details in DC");
                            }
                        } catch (Exception ex) {
                            logger.log(Level.INFO, "Exception while trying to save SDP details in DC "+ex.getMessage());
                        }
                        // The success message joins the "saved" and "connected" texts. The else
                        // branch joins "saved" with the connect-failure text, because the settings
                        // were already stored when this runs.
                        ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.admin.DCServerSettingsAction.success.save") + ". " + bnd.getString("sdp.admin.DCServerSettingsAction.success.connect"));
                        out.print("<Result>Success</Result>");
                    } else {
                        ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.admin.DCServerSettingsAction.success.save") + ". " + bnd.getString("sdp.admin.DCServerSettingsAction.failure.connect"));
                        // Failure-HTTPS is chosen only when the earlier connection test failed
                        // with a "PKIX" message.
                        if (isCertError) {
                            out.print("<Result>Failure-HTTPS</Result>");
                        } else {
                            out.print("<Result>Failure</Result>");
                        }
                    }
                    out.close();
                    return null;
                }else if(("getDomain".equalsIgnoreCase(operation) || "otpValidator".equalsIgnoreCase(operation) || "generateApiKey".equalsIgnoreCase(operation)) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                    return mapping.findForward("AuthError");
                }else if(operation!=null && operation.equalsIgnoreCase("getDomain")){
                    JSONObject status = new JSONObject();
                    try {
                        String host = request.getParameter("server");
                        String port = request.getParameter("port");
                        String protocol = request.getParameter("protocol");
                        StringBuffer url = new StringBuffer();
                        // The protocol and host are used only when both are non-empty. For "https"
                        // the server certificate is handled in the keystore, and the custom scheme
                        // "dcsethttps" is registered with the given port as its default.
                        if (protocol != null && host != null && !protocol.equals("") && !host.equals("")) {
                            if ("https".equals(protocol)) {
                                protocol = "dcsethttps";
                                // A null or non-numeric port throws NumberFormatException here,
                                // and the generic catch reports it as "commonerror".
                                int portInt = Integer.parseInt(port);
                                DCCommonUtil.getInstance().handleKeystoreFile(host, portInt, DCCommonUtil.DC_KEYSTORE_PATH, DCCommonUtil.DC_KEYSTORE_PASSPHRASE, "uemproducts");

                                Protocol myhttps = new Protocol("dcsethttps", new DCSSLProtocolSocketFactory(), portInt);
                                // HttpClient keeps registered protocols in one global map keyed by
                                // id. Each call replaces the earlier "dcsethttps" entry, including
                                // its default port, for every later user of that scheme.
                                Protocol.registerProtocol("dcsethttps", myhttps);
                            }
                            url = url.append(protocol);
                            url = url.append("://");
                            url = url.append(host);
                        }
                        if (port != null && !port.equals("")) {
                            url = url.append(":");
                            url = url.append(port);
                        }
                        String servletURL = "/api/"+desktopCentralAPIVersion+"/desktop/Discover";
                        // Properties extends Hashtable and rejects null values, so a missing host
                        // or port throws here and is reported as "commonerror". The protocol
                        // stored is "dcsethttps" for HTTPS targets.
                        Properties prop= new Properties();
                        prop.put("protocol", protocol);
                        prop.put("hostName", host);
                        prop.put("port", port);
                        prop.put("servlet", servletURL);
                        String responseDC = DCUtil.getInstance().commonAPICallDC(prop,false,"");
                        JSONObject responsefromDC = new JSONObject(responseDC);
                        // The expected shape is message_response.discover.login_data.domain_list.
                        // Any missing key throws JSONException, which the last catch maps to
                        // "commonerror".
                        JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                        JSONObject domainJSON = responseJSON.getJSONObject("discover");
                        JSONObject loginData = domainJSON.getJSONObject("login_data");
                        Object domainObj = loginData.get("domain_list");
                        JSONArray domainlist = new JSONArray();
                        // server_data is optional. When it is present, a build below 100371 stops
                        // the flow: build 100370 returns {"serverStatus":["incompatible"]}, while
                        // build 100371 goes on.
                        if(domainJSON.has("server_data")){
                            JSONObject serverData = domainJSON.getJSONObject("server_data");
                            String build_no = serverData.get("build_no").toString();
                            int buildNumber = Integer.parseInt(build_no);
                             if(buildNumber < 100371){
                                domainlist.put("incompatible");
                                status.put("serverStatus", domainlist);
                                response.getWriter().println(status);
                                return null;
                             }
                        }
                        // domain_list is copied only when it is an array. Any other value leaves
                        // just the local entry added below.
                        if(domainObj instanceof JSONArray){
                             JSONArray dcDomains = loginData.getJSONArray("domain_list");
                             for(int i=0; i<dcDomains.length();i++){
                                 domainlist.put(dcDomains.getString(i));
                             }
                        }
                        // Always added last. generateApiKey compares against this exact label to
                        // choose local authentication.
                        domainlist.put("Local Authentication");
                        status.put("serverStatus", domainlist);
                        response.getWriter().println(status);
                         return null;
                    } catch (SSLHandshakeException sslEx) {
                        JSONArray domainlist = new JSONArray();
                        domainlist.put("sslhandshake");
                        status.put("serverStatus", domainlist);
                        response.getWriter().println(status);
                        return null;
                    } catch (ConnectException e) {
                        JSONArray domainlist = new JSONArray();
                        domainlist.put("notreachable");
                        status.put("serverStatus", domainlist);
                        response.getWriter().println(status);
                        return null;
                    }catch (Exception e) {
                        JSONArray domainlist = new JSONArray();
                        domainlist.put("commonerror");
                        status.put("serverStatus", domainlist);
                        response.getWriter().println(status);
                        return null;
                    }
                }else if(operation!=null && operation.equalsIgnoreCase("otpValidator")){
                      // Second step of a two-factor login. It expects the uid that generateApiKey
                      // returned with "twofactor", plus the code the user typed in userOtp.
                      JSONObject statusJson = new JSONObject();
                      try{
                          String host = request.getParameter("server");
                          String port = request.getParameter("port");
                          String proto = request.getParameter("protocol");
                          StringBuffer url = new StringBuffer();
                          // Builds the connection parts in the same way as getDomain, including
                          // the keystore handling and the "dcsethttps" registration for HTTPS.
                          if(proto!=null && host!=null && !proto.equals("") && !host.equals("")){
                                    if("https".equals(proto)){
                                          proto = "dcsethttps";
                                          int portInt = Integer.parseInt(port);
                                          DCCommonUtil.getInstance().handleKeystoreFile(host,portInt,DCCommonUtil.DC_KEYSTORE_PATH,DCCommonUtil.DC_KEYSTORE_PASSPHRASE, "uemproducts");

                                          Protocol myhttps = new Protocol ("dcsethttps", new DCSSLProtocolSocketFactory(), portInt);
                                          Protocol.registerProtocol("dcsethttps", myhttps);

                                       }
                                    url = url.append(proto);
                                    url = url.append("://");
                                    url = url.append(host);
                            }
                            if(port!=null && !port.equals("")){
                                url = url.append(":");
                                url = url.append(port);
                            }
                            String userOtp = request.getParameter("userOtp");
                            String uid = request.getParameter("uid");
                            // The uid goes in the query string and the OTP goes in a JSON body,
                            // which is sent through the commonAPICallDC overload that takes a body
                            // and a content type.
                            String servletURL = "/api/" + desktopCentralAPIVersion + "/desktop/Authentication/OTPValidate?uid=" +uid+ "&rememberme_enabled=false+&fromSDPAPI=true";
                            Properties prop= new Properties();
                            prop.put("protocol",proto);
                            prop.put("hostName",host);
                            prop.put("port",port);
                            prop.put("servlet",servletURL);
                            JSONObject requestBody = new JSONObject().put("otp", userOtp);
                            String responseDC = DCUtil.getInstance().commonAPICallDC(prop,false,"",requestBody,"application/json");
                            // the response carries auth tokens and API keys, so its body is not logged
                            logger.log(Level.FINE,"response received from DC");
                            JSONObject responsefromDC = new JSONObject(responseDC);
                            // A missing "status" key throws, so the client receives "commonerror".
                            String status = responsefromDC.getString("status");
                            if(status.equalsIgnoreCase("success")){
                                JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                                JSONObject authJSON = responseJSON.getJSONObject("authentication");
                                JSONObject dcAPIResponse = authJSON.getJSONObject("auth_data");
                                 // An empty auth_data object means no token came back and is
                                 // reported as "commonerror".
                                 if(dcAPIResponse.length()>0){
                                        String dcAuthToken = dcAPIResponse.getString("auth_token");
                                        // The build number is fetched with the new auth token. The
                                        // "> 100370" test accepts the same builds as getDomain's
                                        // "< 100371" rejection, so 100371 passes and 100370 gives
                                        // "incompatible".
                                        int buildNumber = DCUtil.getInstance().getDCBuildNumberUsingAPI(dcAuthToken,prop);
                                        if(buildNumber > 100370){
                                                JSONObject sdpApiKeyJSON = authJSON.getJSONObject("sdpAPIKey");
                                                String authTokenResult = sdpApiKeyJSON.getString("sdpResult");
                                                // Only sdpResult "success" puts the real key into
                                                // "apikey". Any other result puts "adminerror" there
                                                // instead.
                                                if(authTokenResult!=null && authTokenResult.equalsIgnoreCase("success")){
                                                    String apiKey = sdpApiKeyJSON.getString("sdpAPIKey");
                                                    statusJson.put("apikey", apiKey);
                                                } else{
                                                   statusJson.put("apikey","adminerror");
                                                }
                                                response.getWriter().println(statusJson);
                                                return null;
                                        }else{
                                        	 statusJson.put("apikey","incompatible");
                                        	 response.getWriter().println(statusJson);
                              		    }
                                 }else{
                                     statusJson.put("apikey","commonerror");
                                     response.getWriter().println(statusJson);
                                 }

                                 return null;
                            }//end of success..

                            // A non-success status returns "error" with the server's
                            // error_description. If that key is missing, the getString call throws
                            // and the catch writes "commonerror" over "error", because put
                            // replaces the existing value.
                            statusJson.put("apikey", "error");
                            String errorDesc = responsefromDC.getString("error_description");
                            statusJson.put("errordesc", errorDesc);
                            response.getWriter().println(statusJson);
                            return null;

                            }catch(SSLHandshakeException sslEx){
                            statusJson.put("apikey","sslhandshake");
                            response.getWriter().println(statusJson);
                            return null;
                        } catch(ConnectException e){
                            statusJson.put("apikey","notreachable");
                            response.getWriter().println(statusJson);
                            return null;
                        }catch(Exception e){
                            statusJson.put("apikey","commonerror");
                            response.getWriter().println(statusJson);
                            return null;

                        }

                }else if(operation!=null && operation.equalsIgnoreCase("generateApiKey")){
                       JSONObject statusJson = new JSONObject();
                       try{
                           // A missing domainname parameter throws NullPointerException at the
                           // comparison below, and the client receives "commonerror".
                           String userName = request.getParameter("userName");
                           String password = request.getParameter("password");
                           String  domainname = request.getParameter("domainname");
                           String domaintype = "local_authentication";
                           // Only the exact "Local Authentication" label (any case) chooses
                           // local_authentication. Every other domain name chooses
                           // ad_authentication and is also added to the path as domainName.
                           if(domainname.equalsIgnoreCase("Local Authentication")){
                               domaintype = "local_authentication";
                           }else{
                               domaintype = "ad_authentication";
                           }
                           String host = request.getParameter("server");
                           String port = request.getParameter("port");
                           String proto = request.getParameter("protocol");
                           StringBuffer url = new StringBuffer();
                           if(proto!=null && host!=null && !proto.equals("") && !host.equals("")){
                                    if("https".equals(proto)){
                                          proto = "dcsethttps";
                                          int portInt = Integer.parseInt(port);
                                          DCCommonUtil.getInstance().handleKeystoreFile(host,portInt,DCCommonUtil.DC_KEYSTORE_PATH,DCCommonUtil.DC_KEYSTORE_PASSPHRASE, "uemproducts");

                                          Protocol myhttps = new Protocol ("dcsethttps", new DCSSLProtocolSocketFactory(), portInt);
                                          Protocol.registerProtocol("dcsethttps", myhttps);

                                       }
                                    url = url.append(proto);
                                    url = url.append("://");
                                    // Only the URL built for the POST uses the host after
                                    // removeURLCharacters. The Properties passed to the
                                    // build-number lookup keep the raw host.
                                    url = url.append(SecurityUtil.getInstance().removeURLCharacters(host));
                            }
                            if(port!=null && !port.equals("")){
                                url = url.append(":");
                                // The port is parsed as a long, so a non-numeric value throws and
                                // is reported as "commonerror".
                                url = url.append(Long.parseLong(port));
                            }
                            // The version is written here directly rather than read from
                            // desktopCentralAPIVersion.
                            String servletURL = "/api/1.4/desktop/Authentication?fromSDPAPI=true";
                            if(!domainname.equalsIgnoreCase("Local Authentication")){
                                  servletURL += "&domainName=" + domainname;
                            }
                            url.append(servletURL);
                            Properties prop= new Properties();
                            prop.put("protocol",proto);
                            prop.put("hostName",host);
                            prop.put("port",port);
                            prop.put("servlet",servletURL);
                            PostMethod method = new PostMethod(url.toString());
                            method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
                            method.setRequestHeader("Content-Type", "application/json");

                            JSONObject requestBody = new JSONObject();
                            requestBody.put("username",userName);
                            requestBody.put("password",password);
                            // Both auth_type values contain only letters and underscores, so URL
                            // encoding leaves them unchanged; "local_authentication" is sent as
                            // is.
                            requestBody.put("auth_type",URLEncoder.encode(domaintype, "UTF-8"));

                            StringRequestEntity entity = new StringRequestEntity(requestBody.toString());
                            method.setRequestEntity(entity);
                            HttpClient httpClient = new HttpClient();
                             // The HTTP status code is not read. The body is parsed whatever the
                             // status, and a non-JSON body throws and becomes "commonerror".
                             httpClient.executeMethod(method);
                             String responseDC = method.getResponseBodyAsString();
                             // the response carries auth tokens and API keys, so its body is not logged
                             logger.log(Level.FINE,"response received from DC");
                             JSONObject responsefromDC = new JSONObject(responseDC);
                             String status = responsefromDC.getString("status");
                             if(status.equalsIgnoreCase("success")){
                                 JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                                 JSONObject authJSON = responseJSON.getJSONObject("authentication");
                                 // If two-factor login is enabled, no key is issued yet. The
                                 // client gets "twofactor" with the uid and the server's message,
                                 // and that uid is what the otpValidator branch reads from its uid
                                 // parameter.
                                 JSONObject twoFactorAuth = authJSON.getJSONObject("two_factor_data");
                                 String twoFactorEnabled = twoFactorAuth.get("is_TwoFactor_Enabled").toString();
                                 if(twoFactorEnabled!=null && twoFactorEnabled.equalsIgnoreCase("true")){
                                    statusJson.put("apikey", "twofactor");
                                    String uid = twoFactorAuth.get("unique_userID").toString();
                                    String message = twoFactorAuth.getString("message");
                                    statusJson.put("uid", uid);
                                    statusJson.put("message", message);
                                    response.getWriter().println(statusJson);
                                    return null;
                                 }
                                 JSONObject dcAPIResponse = authJSON.getJSONObject("auth_data");
                                 // From here on, the steps match the otpValidator branch: an empty
                                 // auth_data gives "commonerror", the build threshold gives
                                 // "incompatible", and sdpResult chooses between the key and
                                 // "adminerror".
                                 if(dcAPIResponse.length()>0){
                                        String dcAuthToken = dcAPIResponse.getString("auth_token");
                                        int buildNumber = DCUtil.getInstance().getDCBuildNumberUsingAPI(dcAuthToken,prop);
                                        if(buildNumber > 100370){
                                                JSONObject sdpApiKeyJSON = authJSON.getJSONObject("sdpAPIKey");
                                                String authTokenResult = sdpApiKeyJSON.getString("sdpResult");
                                                if(authTokenResult!=null && authTokenResult.equalsIgnoreCase("success")){
                                                    String apiKey = sdpApiKeyJSON.getString("sdpAPIKey");
                                                    statusJson.put("apikey", apiKey);
                                                } else{
                                                   statusJson.put("apikey","adminerror");
                                                }

                                                response.getWriter().println(statusJson);
                                                return null;
                                        }else{
                                        	 statusJson.put("apikey","incompatible");
                                        	 response.getWriter().println(statusJson);
                              		    }
                                 }else{
                                     statusJson.put("apikey","commonerror");
                                     response.getWriter().println(statusJson);
                                 }

                                 return null;
                             }//end of success..
                             else{
                                 // Error code "10001" is reported as "error" and any other code as
                                 // "commonerror". A missing error_code throws and also ends as
                                 // "commonerror".
                                 String errorCode = responsefromDC.get("error_code").toString();
                                 if(errorCode!=null && errorCode.equalsIgnoreCase("10001")){
                                    statusJson.put("apikey", "error");
                                 }else{
                                     statusJson.put("apikey","commonerror");
                                 }
                                 response.getWriter().println(statusJson);
                                 return null;
                             }

                       }catch(SSLHandshakeException sslEx){
                            statusJson.put("apikey","sslhandshake");
                            response.getWriter().println(statusJson);
                            return null;
                        } catch(ConnectException e){
                            statusJson.put("apikey","notreachable");
                            response.getWriter().println(statusJson);
                            return null;
                        }catch(Exception e){
                            statusJson.put("apikey","commonerror");
                            response.getWriter().println(statusJson);
                            return null;

                        }
                }else if(operation!=null && operation.equalsIgnoreCase("fillWorkStationList")){
                    // Workstations are listed only for the "Standard" license type. Any other type
                    // returns null with an empty body.
                    String licenseType = ServiceDeskUtil.getInstance().getLicenseType();
                    String searchString = request.getParameter("searchString");
                    JSONObject status = new JSONObject();
                    if(licenseType!=null && licenseType.equalsIgnoreCase("Standard")){
                               // The search text is added to the query string as received. The
                               // connection parts come from the stored integration configuration,
                               // so this needs a completed save first, otherwise the get calls
                               // throw and the outer catch handles it.
                               String servletURL = "/api/"+desktopCentralAPIVersion+"/som/computers?platformfilter=1&searchcomputerfilter=" + searchString;
                               Properties prop = new Properties();
                               JSONObject dcAppJSON = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
                               prop.put("protocol", dcAppJSON.get("protocol").toString());
                               prop.put("hostName", dcAppJSON.get("server").toString());
                               prop.put("port", dcAppJSON.get("port").toString());
                               prop.put("servlet", servletURL);
                               String responseDc = DCUtil.getInstance().commonAPICallDC(prop,true,null);
                               JSONObject responsefromDC = new JSONObject(responseDc);
                               JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                               JSONArray responseArray = responseJSON.getJSONArray("computers");
                               JSONObject workstationJson = new JSONObject();

                                // The result maps resource_id to {"WorkstationName": fqdn}.
                                // Entries whose name is "--" are skipped, and a repeated
                                // resource_id overwrites the earlier entry.
                                for(int i=0; i<responseArray.length();i++){

                                     JSONObject computer = responseArray.getJSONObject(i);
                                    HashMap<String, String> workstationmap = new HashMap<String, String>();
                                    String computerName = computer.getString("fqdn_name");
                                    String resourceid = computer.get("resource_id").toString();
                                    if(!computerName.equalsIgnoreCase("--")){
                                            workstationmap.put("WorkstationName", computerName);
                                            workstationJson.put(resourceid, workstationmap);
                                    }
                                }
                                status.put("workstationlist",workstationJson);
                                response.getWriter().println(status);

                    }
                    return null;
                }else if(operation!=null && operation.equalsIgnoreCase("filluserList")){
                    JSONObject status = new JSONObject();
                     String searchString = request.getParameter("searchString");
                     // Selects the AaaLogin rows whose NAME contains the search text and whose
                     // DOMAINNAME is not "-", sorted by DOMAINNAME.
                     SelectQueryImpl userQuery = new SelectQueryImpl(new Table("AaaLogin"));
                     userQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
                     Criteria domainCrit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "-", QueryConstants.NOT_EQUAL);
                     Criteria searchCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), searchString, QueryConstants.CONTAINS, false);
                     domainCrit = domainCrit.and(searchCrit);
                     userQuery.setCriteria(domainCrit);
                     userQuery.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "DOMAINNAME"), true));
                     DataObject userDO = DataAccessUtil.getInstance().get(userQuery);
                     Iterator userIter = userDO.getRows("AaaLogin");
                     JSONObject userNameJson = new JSONObject();
                     while(userIter.hasNext()){
                         Row userNameRow = (Row) userIter.next();
                         HashMap<String, String> usernameMap = new HashMap<String, String>();
                         String userName = (String) userNameRow.get("NAME");
                         Long userID = (Long) userNameRow.get("LOGIN_ID");
                         usernameMap.put("userName",userName);
                         // Keyed by LOGIN_ID, so each login appears once, with a single userName
                         // value.
                         userNameJson.put(String.valueOf(userID),usernameMap);
                     }
                     status.put("usernamelist",userNameJson);
                     response.setContentType("application/json");
                     response.getWriter().println(status);
                     return null;
                }
                else if (operation != null && operation.equalsIgnoreCase("FetchSoftware")) {
                    try {
                        // Software is fetched and stored before scripts. If the script fetch
                        // fails, the software update stays in place and the client still receives
                        // Failure.
                        Hashtable softwares = DCUtil.getInstance().getSoftwaresFromDC();
                        FormUtil.getInstance().updateDCSoftwareInfo(softwares);
                        Hashtable scripts = DCUtil.getInstance().getScriptsFromDC();
                        FormUtil.getInstance().updateDCScriptsInfo(scripts);

                        PrintWriter out = response.getWriter();
                        out.print("<Result>Success</Result>");
                        out.close();
                        return null;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        PrintWriter out = response.getWriter();
                        out.print("<Result>Failure</Result>");
                        out.close();
                        return null;
                    }
                } else {
                    // Default branch: fills the form from the stored configuration and then
                    // forwards to "null". When no configuration exists, the form is left as it
                    // came in.
                    JSONObject configObj = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
                    if(configObj!=null){
                        // A missing "server", "port" or "protocol" key throws, and the outer catch
                        // adds the generic failure message before the forward.
                        settingsForm.setServerName(configObj.getString("server"));
                        settingsForm.setServerPort(configObj.get("port").toString());

                        // A blank stored protocol defaults the form to "http".
                        if (configObj.getString("protocol") != null && !configObj.getString("protocol").equals("")) {
                            settingsForm.setServerProtocol(configObj.getString("protocol"));
                        } else {
                            settingsForm.setServerProtocol("http");
                        }
                        String isShowDCMenu = DCUtil.getDCPluginOption();
                        settingsForm.setShowDCMenu(isShowDCMenu);

                        // The MDM flag is read through showLogo here, while the CheckConnection
                        // branch reads it through DCUtil.getDCMDMPluginOption.
                        String isShowDCMDMMenu = ServiceDeskUtil.getInstance().showLogo("DESKTOPCENTRAL","DC_MDM_PLUGIN_MODE");
                        settingsForm.setShowDCMDMMenu(isShowDCMDMMenu);
                    }
                }

            }
        } catch (Exception e) {
            // Catches anything the branches did not handle themselves. The page is then shown with
            // a failure message through the same "null" forward.
            logger.log(Level.SEVERE, "Exception in DCServer settings : " + e.getMessage(), e);
            ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.DCServerSettingsAction.failure"), true);
        }
        // "null" is a forward name given as a string, not a null value. Save requests that are
        // missing connection fields also end here.
        return mapping.findForward("null");
    }

    /**
     * Writes "<Result>Success</Result>" or "<Result>Failure</Result>". Errors are logged and not
     * rethrown, so a caller's catch block never sees them. The close in the finally block repeats
     * the one in the try, and a second PrintWriter.close has no effect.
     */
    private void sendStatusMessage(HttpServletResponse response, boolean status) {
        PrintWriter out = null;
        try {
            out = response.getWriter();
            if (status) {
                out.print("<Result>Success</Result>");
            } else {
                out.print("<Result>Failure</Result>");
            }
            out.close();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in sendStatusMessage() : " + ex.getMessage(), ex);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception exp) {
                logger.log(Level.SEVERE, "Exception in closing PrintWriter : " + exp.getMessage(), exp);
            }
        }
    }
}
