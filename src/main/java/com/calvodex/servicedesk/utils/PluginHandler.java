package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.integrations.AppIntegrationHandler;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Singleton facade through which plugins reach service desk features. Plugin handlers are listed
 * in an XML file and called by reflection.
 */
public class PluginHandler {

	private static final PluginHandler PLUGINHANDLER = new PluginHandler();
	/**
	 * One shared object per JVM. It holds plugin variables, and its "integrationsArray" key caches
	 * the handler list read by getAllHandlers.
	 */
	public static final JSONObject PLUGHANDLEROBJ = new JSONObject();

	public static PluginHandler getInstance() throws Exception {
		return PLUGINHANDLER;
	}

	/**
	 * URL-encodes a value with UTF-8
	 *
	 * @param value
	 * @return the encoded value, or null if encoding fails
	 */
	public String urlEncode(String value) {
		String encoded = null;
		try {
			encoded = URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encoded;
	}

	/**
	 * Function for plugins to send mail with the centralized SDP email sender
	 * infrastructure
	 *
	 * @param userMail
	 * @param title
	 * @param content
	 */
	public void sendMail(String userMail, String title, String content) throws Exception {
		NotificationFactory.getInstance().sendMailNotification(userMail, title, content, null, null);
	}

	/**
	 * Function to write plugin handler configuration to external conf folder
	 *
	 * @param saveObj
	 * @param fileName
	 */
	public boolean writeFile(JSONObject saveObj, String fileName) throws Exception {
		String integrationFolderPath = SDDataManager.getInstance().getRootDir() + File.separator + "integration"
				+ File.separator + "conf" + File.separator;
		String filePath = integrationFolderPath + fileName;

		File integrationFolder = new File(integrationFolderPath);
		File fileToWrite = new File(filePath);
		try {
			String canonicalFilePath = fileToWrite.getCanonicalPath();
			String canonicalIntegrationFolderPath = integrationFolder.getCanonicalPath();

			// The separator is appended before the prefix check so that a sibling folder such as
			// "conf2" does not pass as inside "conf". A fileName such as "../x.json" resolves
			// outside the folder and gets false.
			if (!canonicalFilePath.startsWith(canonicalIntegrationFolderPath + File.separator)) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Merge rather than overwrite. Keys only in the existing file are kept, and a key present
		// in both takes the value from saveObj.
		JSONObject existingConfig = readFile(fileName);
		for (String key : saveObj.keySet()) {
			existingConfig.put(key, saveObj.get(key));
		}
		CommonUtil.getInstance().writeFile(filePath, String.valueOf(existingConfig), integrationFolderPath);

		return true;
	}

	/**
	 * Gets the portal of a plugin user that has a chat ID inside sdpbot, from the
	 * plugin's handler
	 *
	 * @param serviceName
	 * @param userID
	 * @return portalID
	 * @throws Exception
	 */
	public long portalForPluginUserChat(String serviceName, Long userID) throws Exception {
		// Only users who already have a chat ID for this service are looked up. Everyone else gets
		// 0.
		if (SDPBotUtil.getInstance().getIntegrationChatID(userID, serviceName) != null) {
			try {
				JSONObject integrationObject = getInstance().getHandler(serviceName);
				if (integrationObject == null) {
					return 0L ;
				}
				String className = integrationObject.getString("handler");
				String methodName = "getPortalForPluginUser";
				Class<?>[] portalParams = new Class<?>[] { Long.class };
				// The handler must declare getPortalForPluginUser(Long) on its own class, with a
				// boxed Long parameter. Any failure is logged and the method falls through to 0.
				return (Long) invokeMethodByClassName(className, methodName, portalParams, userID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return 0L ;
	}

	/**
	 * Invokes a method on a new instance of the named class, only if the class is
	 * an AppIntegrationHandler
	 */
	public Object invokeMethodByClassName(String className, String methodName, Class<?>[] methodParamTypes, Object... methodArgs)  throws Exception {
		// Class.forName loads and initializes the class before the type check runs. Only
		// AppIntegrationHandler subclasses are instantiated, and they need a no-argument
		// constructor. getDeclaredMethod finds only methods declared on that class, with exactly
		// these parameter types. Inherited methods are not found. A non-handler class yields null.
		Class<?> integrationClass = Class.forName(className);
		if (AppIntegrationHandler.class.isAssignableFrom(integrationClass)) {
			Object integrationInstance = integrationClass.getDeclaredConstructor().newInstance();
			return integrationClass.getDeclaredMethod(methodName, methodParamTypes).invoke(integrationInstance, methodArgs);
		}
		return null;
	}

	/**
	 * Function to verify if a user secret code is asked for the selected plugin
	 * platform
	 *
	 * @param request
	 * @param userID
	 * @param pluginName
	 * @return
	 */
	public boolean handlePluginUserAuthentication(HttpServletRequest request, Long userID, String pluginName) {
		try {
			JSONObject integrationObject = getInstance().getHandler(pluginName);
			if (integrationObject == null) {
				return false;
			}
			String className = integrationObject.getString("handler");
			String methodName = "handleUserAuthentication";
			Class<?>[] authParams = new Class<?>[] { Long.class, HttpServletRequest.class, JSONObject.class };

			// The handler receives this object with userVerified already true. Its returned
			// JSONObject decides the outcome.
			JSONObject postObj = new JSONObject().put("userVerified", true);
			Object result = invokeMethodByClassName(className, methodName, authParams,
					userID, request, postObj);

			// A null or non-JSONObject result throws here and is caught, so any failure means the
			// user is not verified.
			return ((JSONObject) result).optBoolean("userVerified");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Function to read plugin handler configuration from external conf folder
	 *
	 * @param fileName
	 * @return JSONObject of the read file
	 */
	public JSONObject readFile(String fileName) throws Exception {
		String integrationFolderPath = SDDataManager.getInstance().getRootDir() + File.separator + "integration"
				+ File.separator + "conf" + File.separator;
		String filePath = integrationFolderPath + fileName;

		File integrationFolder = new File(integrationFolderPath);
		File fileToRead = new File(filePath);
		try {
			String canonicalFilePath = fileToRead.getCanonicalPath();
			String canonicalIntegrationFolderPath = integrationFolder.getCanonicalPath();

			// This is the same containment rule as writeFile. A path outside the conf folder, or a
			// path that cannot be canonicalized, gives null.
			if (!canonicalFilePath.startsWith(canonicalIntegrationFolderPath + File.separator)) {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return CommonUtil.getInstance().readJSONFile(filePath);
	}

	/**
	 * Executes a REST API call described by the given connection details
	 *
	 * @param hmpConnectionDetails
	 * @return
	 */
	public JSONObject executeAPICall(HashMap<String, Object> hmpConnectionDetails) throws Exception {
		// The response text must be a JSON object, otherwise the constructor throws JSONException.
		String response = (String) CommonUtil.getInstance().getResponseObject(hmpConnectionDetails);
		return new JSONObject(response);
	}

	/**
	 * Function to get plugin variable value
	 *
	 * @return
	 */
	public JSONObject getPlugVariable() {
		// This returns the shared object itself, so changes made through it are seen by every
		// caller.
		return PluginHandler.PLUGHANDLEROBJ;
	}

	/**
	 * Function to set plugin variable value
	 *
	 * @param key
	 * @param setObj
	 */
	public synchronized void setPlugVariable(String key, JSONObject setObj) {
		if(PluginHandler.PLUGHANDLEROBJ==null) {
			PLUGHANDLEROBJ.put(key, setObj);
		}
		// Existing keys are replaced. Writing "integrationsArray" replaces the cached handler list
		// that getAllHandlers returns.
		PluginHandler.PLUGHANDLEROBJ.put(key, setObj);

	}

	/**
	 * Function to get user details for the given search criteria
	 *
	 * @param searchCriteria A search criteria JSONObject should contain field_name,
	 *                       comparator and value {"field_name": "security.data.email-id",
	 *                       "comparator": "is-null", "value":
	 *                       "someone@mail.example"}
	 * @return
	 */
	public JSONObject getSDPUserDetails(JSONObject searchCriteria) throws Exception {
		JSONObject list_info = new JSONObject();
		list_info.put("get_total_count", true);
		list_info.put("search_criteria", searchCriteria);
		APIResult userDetails = SDPAPIUtil.invokeListAPICall("user", list_info, null, null, false, false).result;
		return userDetails.getResultJSON(EntityOperation.GET);
	}

	/**
	 * Function to create a request using the SDPAPI
	 *
	 * @param requestObj
	 * @return
	 */
	public JSONObject handleCreateRequest(JSONObject requestObj) throws Exception {
		JSONObject inputData = new JSONObject();
		// optLong gives 0 when userID is absent, so the requester id becomes 0. The same userID is
		// also passed as the acting user below.
		inputData.put("requester", new JSONObject("{'id':" + requestObj.optLong("userID") + "}"));
		inputData.put("subject", requestObj.optString("subject"));
		inputData.put("description", requestObj.optString("description"));
		APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("request", null, inputData, requestObj.optLong("userID"), false, false, true, false, null, false, true);
		return apiRequest.er.getResultJSON(EntityOperation.ADD);
	}

	/**
	 * Function for plugins to get username(String) for a particular userID
	 *
	 * @param userID
	 * @return username
	 */
	public String getUsernameForID(long userID) throws Exception {
		return ServiceDeskUtil.getInstance().getUserName(userID);
	}

	/**
	 * Function for plugins to check if a given user is a technician
	 *
	 * @param userID
	 * @return boolean value criteria if a user is tech or not.
	 */
	public boolean isTechnician(long userID) throws Exception {
		return ServiceDeskUtil.getInstance().isTechnicianCheck(userID);
	}

	/**
	 * Function to Initialise SDPbotcredentials
	 *
	 * @param userID
	 * @throws Exception
	 */
	public void loadSDPBotCredential(long userID) throws Exception {
		SDPBotUtil.getInstance().loadCredential(userID);
	}

	/**
	 * Function to check whether a plugin-user has no chat ID in sdpbot
	 *
	 * @param userID
	 * @param serviceName
	 * @return true if no chat ID exists
	 * @throws Exception
	 */
	public boolean getPluginIntegrationChatID(long userID, String serviceName) throws Exception {
		return SDPBotUtil.getInstance().getIntegrationChatID(userID, serviceName) == null? true : false;
	}

	/**
	 * Function to end the integration chat of a plugin user
	 *
	 * @param userID
	 * @param serviceName
	 * @throws Exception
	 */
	public void endPluginIntegrationChat(long userID, String serviceName) throws Exception {
		SDPBotUtil.getInstance().endIntegrationChat(userID, serviceName);
	}

	/**
	 * Function to get the portals accessible to a plugin user
	 *
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public Map<Long, String> getPluginUserPortals(long userId) throws Exception {
		return MDHSettings.getInstance().getAccessiblePortals(userId);
	}

	/**
	 * Function to get all the available production portals for a plugin user
	 *
	 * @return Map<Long,String>
	 */
	public Map<Long, String> getPluginUserProductionPortals() {
		return MDHSettings.getInstance().getProductionPortals();
	}

	/**
	 * Function to get the default helpdesk for a plugin user
	 *
	 * @return
	 */
	public long getPluginDefaultHelpdesk() {
		return MDHSettings.getInstance().getDefaultHelpdeskId();
	}

	/**
	 * Function gets the current helpdesk from MDHThreadLocal
	 *
	 * @return helpdesk ID
	 */
	public long getMDHThreadHelpDesk() {
		return MDHThreadLocal.getHelpdesk();
	}

	/**
	 * Function sets helpdesk ID into MDHThreadLocal
	 *
	 * @param portalID
	 */
	public void setMDHThreadHelpDesk(long portalID) {
		MDHThreadLocal.setHelpdeskId(portalID);
	}

	/**
	 * Function sets userID into MDHThreadLocal
	 *
	 * @param userID
	 */
	public void setMDHThreadUser(long userID) {
		MDHThreadLocal.setUserId(userID);
	}

	/**
	 * Function to proceed SDPBot Handler for Integration services
	 *
	 * @param userID
	 * @param replyObj
	 * @param serviceName
	 * @return
	 * @throws Exception
	 */
	public JSONObject handlePluginIntegrationChat(long userID, JSONObject replyObj, String serviceName) throws Exception {
		return SDPBotUtil.getInstance().handleIntegrationChat(userID, replyObj, serviceName);
	}

	/**
	 * Function to get the pending approvals of a given user
	 *
	 * @param userID
	 * @return pendingCarousel the carousel JSONArray containing all pending cards
	 */
	public JSONArray pendingApprovalsForPlugin(long userID) throws Exception {
		return SDPBotUtil.getInstance().getPendingApprovals(userID);
	}

	/**
	 * Function to get open requests of a given technician
	 *
	 * @param userID
	 * @return
	 * @throws Exception
	 */
	public JSONObject openRequestsForPlugin(long userID) throws Exception {
		return SDPBotUtil.getInstance().getOpenRequests(userID);
	}

	/**
	 * Initiate function for plugins
	 *
	 * @return whether the first loadable handler's initAction returned an ActionForward
	 */
	public boolean initPlugin() throws Exception {

		JSONArray integrationArray = getAllHandlers();
		// Handlers are tried in order. A missing class or method skips to the next one. Any other
		// exception propagates. The first handler that loads ends the loop, whatever it returns.
		// An empty list gives false.
		for (int i = 0, arrayLen = integrationArray.length(); i < arrayLen; i++) {
			JSONObject integrationObject = integrationArray.getJSONObject(i);
			try {
				String className = integrationObject.getString("handler");
				String methodName = "initAction";
				Object result = invokeMethodByClassName(className, methodName, new Class<?>[] { });
				return result instanceof ActionForward;
			} catch (ClassNotFoundException | NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Creates an OTP key and returns it to SDP
	 *
	 * @return
	 */
	public String generateOTP(Long userID) throws Exception {
		// The first 8 characters of a UUID string are hex digits with no hyphen, so this gives 8
		// uppercase hex characters, for example "3F2504E0".
		return UUID.randomUUID().toString().toUpperCase().substring(0, 8);
	}

	/**
	 * Function to add notes to service desk requests
	 *
	 * @param noteObj containing content, requestID and userID
	 * @return
	 */
	public JSONObject handleAddNote(JSONObject noteObj) {
		// A missing content, requestID or userID throws here, before the try, so the caller gets
		// an exception rather than null.
		String noteContent = noteObj.getString("content");
		Long requestID = noteObj.getLong("requestID");
		Long userID = noteObj.getLong("userID");
		JSONObject inputData = new JSONObject();
		StringUtil strUtil = new StringUtil();
		try {
			// The content is HTML-escaped first, so the inserted <br> tags are not escaped
			// themselves.
			inputData.put("description", strUtil.replaceSomeString(StringEscapeUtils.escapeHtml(noteContent), "\\n", "<br>"));
			inputData.put("show_to_requester", true);
			String urlPath = "/requests/" + requestID + "/notes";
			NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
			APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request_note", null, EntityOperation.ADD, inputData, navInfo, null, null, false, false, false, userID, false, null, false);
			return apiRequest.er.getResultJSON(EntityOperation.ADD);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Function to get the detailed information of a request
	 *
	 * @param requestID
	 * @return
	 */
	public JSONObject getRequestDetails(Long requestID) throws Exception {
		// Throws if the response has no "request" object.
		return SDPAPIUtil.invokeGetAPI("request", requestID, null, null, false, false, false, null).result.getResultJSON(EntityOperation.GET).getJSONObject("request");
	}

	/**
	 * Function to handle approval approval_level api call
	 *
	 * @param appObject
	 */
	public JSONObject handleApprovalAction(JSONObject appObject) throws Exception {
		Long appID = appObject.getLong("appID");
		Long appLevelID = appObject.getLong("appLevelID");
		Long entityID = appObject.getLong("entityID");
		Long approverID = appObject.getLong("userID");
		// A missing "action" reads as false, which rejects.
		boolean action = appObject.optBoolean("action");
		Long entityPortalId = MDHSettings.getInstance().getHelpdeskId(entityID);
		// The approval runs in the portal that owns the entity. The thread's helpdesk stays set to
		// that portal after this method returns.
		MDHThreadLocal.setHelpdeskId(entityPortalId);

		// Only "request" uses ApprovalUtil. Any other entity value is treated as a change. For
		// entityID 5, appLevelID 7 and action true, the URL is
		// /changes/5/approval_levels/7/approvals/approve.
		if (appObject.getString("entity").equals("request")) {
			return ApprovalUtil.getInstance().requestApprovalAction(action, appObject.getString("comment"), entityID, appLevelID, appID, approverID);
		} else {
			String url = "/changes/" + entityID + "/" + "approval_levels" + "/" + appLevelID + "/" + "approvals" + "/";
			String actionName = "reject";
			if (action) {
				actionName = "approve";
			}
			url = url + actionName;
			JSONObject inputData = new JSONObject().put("approval", new JSONObject().put("comments", appObject.getString("comment")));
			APIRequest approvalActionApiRequest = SDPAPIUtil.invokeConvenienceOperation("approval", appID, url, EntityOperation.UPDATE, inputData, approverID, String.valueOf(action), null, false, false, false, false, null, true);
			return approvalActionApiRequest.er.getResultJSON(EntityOperation.UPDATE);
		}
	}

	/**
	 * Function to verify if login is enabled for a particular user
	 *
	 * @param userID
	 * @return
	 */
	public boolean isLoginEnabled(Long userID) throws Exception {
		Row loginRow = HdSDAuthorizationUtil.getInstance().hasLogin(userID);
		if (loginRow == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Function to send notification from SDP
	 *
	 * @param desktopObj
	 * @param userID
	 * @return
	 */
	public JSONObject sendNotification(JSONObject desktopObj, Long userID) throws Exception {

		JSONArray integrationArray = getAllHandlers();

		for (int i = 0, arrayLen = integrationArray.length(); i < arrayLen; i++) {
			JSONObject integrationObject = integrationArray.getJSONObject(i);
			// Only handlers with notification="true" and a handler attribute are called. A missing
			// class or method skips that handler, and other exceptions propagate.
			boolean isNotificationEnabled = integrationObject.optBoolean("notification", false);
			if (isNotificationEnabled && integrationObject.has("handler")) {
				try {
					String className = integrationObject.getString("handler");
					String methodName = "sendNotification";
					Class<?>[] notifParams = new Class<?>[] { JSONObject.class, Long.class };
					Object result = invokeMethodByClassName(className, methodName, notifParams, desktopObj, userID);
					if (result != null && result instanceof ActionForward) {
						return (JSONObject) result;
					}
				} catch (ClassNotFoundException | NoSuchMethodException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Function to get all the integration handler objects, cached after the first read
	 *
	 * @return
	 */
	public synchronized JSONArray getAllHandlers() throws Exception {
		JSONArray integrationsArray = new JSONArray();
		// After the first read the same array instance is returned. Later edits to the XML are not
		// picked up unless the "integrationsArray" key is replaced.
		if(PluginHandler.PLUGHANDLEROBJ.has("integrationsArray")) {
			integrationsArray = PluginHandler.PLUGHANDLEROBJ.optJSONArray("integrationsArray");
			return integrationsArray;
		}
		JSONObject plugins = readConfigurationXML("AppIntegrations_Handler_Custom.xml");
		// A file with one <integration> element converts to a single object, and several convert
		// to an array. Both cases are normalized to an array.
		if (plugins.optJSONArray("integration") != null) {
			integrationsArray = plugins.getJSONArray("integration");
		} else {
			JSONObject integrationObject = plugins.getJSONObject("integration");
			integrationsArray.put(integrationObject);
		}
		PluginHandler.PLUGHANDLEROBJ.put("integrationsArray", integrationsArray);
		return integrationsArray;
	}

	/**
	 * Function to get the integration handler object for the specified Name
	 *
	 * @param serviceName
	 * @return
	 */
	public JSONObject getHandler(String serviceName) throws Exception {
		JSONArray integrationArray = getAllHandlers();
		JSONObject handlerObject = null;
		for (int i = 0, arrayLen = integrationArray.length(); i < arrayLen; i++) {
			JSONObject integrationObject = integrationArray.getJSONObject(i);
			String integrationName = integrationObject.optString("name");
			// The first name match wins. A missing name reads as "", and a null serviceName
			// matches nothing, so the result is null.
			if (integrationName.equals(serviceName)) {
				handlerObject = integrationObject;
				break;
			}
		}
		return handlerObject;
	}

	private JSONObject readConfigurationXML(String fileName) throws Exception {
		// This path is resolved from the parent of the working directory, not from the getRootDir
		// path that readFile and writeFile use.
		String xmlPath = System.getProperty("user.dir") + File.separator + ".." + File.separator + "integration"
				+ File.separator + "conf" + File.separator + fileName;
		Document xmlFile = CommonUtil.getInstance().getXmlDocument(xmlPath);
		Node node = CommonUtil.getInstance().findElement(xmlFile, "integrations");
		// The XML must contain an "integrations" element, otherwise this throws.
		return CommonUtil.getInstance().convertXmlNodeToJsonObject(node).getJSONObject("integrations");
	}

	/**
	 * Function to encrypt value for plugins
	 *
	 * @param value
	 * @return
	 */
	public String encryptValue(String value) throws Exception {
		return IntegrationUtil.getInstance().getEncryptedValue(value);
	}

	/**
	 * Function to decrypt encrypted string for plugins
	 *
	 * @param value
	 * @return
	 */
	public String decryptValue(String value) throws Exception {
		return IntegrationUtil.getInstance().getDecryptedValue(value);
	}


}
