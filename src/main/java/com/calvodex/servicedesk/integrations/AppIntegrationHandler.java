package com.calvodex.servicedesk.integrations;

import com.calvodex.servicedesk.mvc.ActionForward;

/**
 * A plugin's handler, named in integration/conf/AppIntegrations_Handler_Custom.xml and called by
 * PluginHandler through reflection: a no-argument constructor, and on the class itself initAction and
 * the optional sendNotification(JSONObject, Long), getPortalForPluginUser(Long),
 * handleUserAuthentication(Long, HttpServletRequest, JSONObject).
 */
public interface AppIntegrationHandler {

    /** Starts the plugin; an ActionForward when it started. */
    ActionForward initAction() throws Exception;
}
