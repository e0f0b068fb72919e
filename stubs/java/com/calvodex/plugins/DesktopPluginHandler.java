/* Stand-in for a plugin's own handler (outside code that integration/conf/AppIntegrations_Handler_Custom.xml names): a desktop plugin whose notifications wait in each user's queue, kept in the plugin variables; it puts a chat user in their helpdesk and verifies a user who has a login. */
package com.calvodex.plugins;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataStore;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.integrations.AppIntegrationHandler;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.utils.PluginHandler;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DesktopPluginHandler implements AppIntegrationHandler {

    /** Starts the plugin: its variable "desktop" holds the users' queues (user id to notifications). */
    public ActionForward initAction() throws Exception {
        PluginHandler plugins = PluginHandler.getInstance();
        if (!plugins.getPlugVariable().has("desktop")) {
            plugins.setPlugVariable("desktop", new JSONObject());
        }
        ActionForward forward = new ActionForward();
        forward.put("plugin", "desktop");
        forward.put("queues", plugins.getPlugVariable().getJSONObject("desktop").length());
        return forward;
    }

    /** Puts the notification in the user's queue; null (not sent) for a user who has no login. */
    public ActionForward sendNotification(JSONObject desktopObj, Long userID) throws Exception {
        PluginHandler plugins = PluginHandler.getInstance();
        if (!plugins.isLoginEnabled(userID)) {
            return null;
        }
        initAction();
        JSONObject queues = plugins.getPlugVariable().getJSONObject("desktop");
        queues.append(String.valueOf(userID), desktopObj);
        ActionForward forward = new ActionForward();
        forward.put("user", plugins.getUsernameForID(userID));
        forward.put("queued", queues.getJSONArray(String.valueOf(userID)).length());
        return forward;
    }

    /** The chat user's portal: the first helpdesk they are a technician of (PortalTechnicians), else the default helpdesk. */
    public Long getPortalForPluginUser(Long userID) throws Exception {
        Row portal = DataStore.get("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "USERID"), userID, QueryConstants.EQUAL)).getFirstRow("PortalTechnicians");
        return portal == null ? PluginHandler.getInstance().getPluginDefaultHelpdesk() : portal.getLong("HELPDESKID");
    }

    /** The user is verified (postObj "userVerified") only when they have a login. */
    public JSONObject handleUserAuthentication(Long userID, HttpServletRequest request, JSONObject postObj) throws Exception {
        return postObj.put("userVerified", PluginHandler.getInstance().isLoginEnabled(userID));
    }
}
