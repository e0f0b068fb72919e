/*
 * Struts form bean for the UEM/DC server settings page. Struts fills the fields through the
 * setters from request parameters of matching property names, and the action reads them back
 * through the getters. Every field is a raw String, so ports and flags arrive unparsed and the
 * reader must convert them. clearAllFileds resets the bean to empty.
 */
package com.calvodex.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/** The form bean of the UEM/DC server settings page: the server, its API key and the operation asked for. */
public class AssociatedApplicationsForm extends ActionForm {

    /**
     * Each field is bound through its getter and setter pair, so renaming a pair changes which
     * request parameter Struts binds to it.
     */
    private String save;
    private String remove;
    private String serverName;
    private String serverPort;
    private String serverProtocol;
    private String operation;
    /**
     * Holds the key as submitted on the page. DCUtil reads the configured key through
     * DCCommonUtil, not from this bean.
     */
    private String apiKey;
    private String syncToDC;
    private String syncDataToDC;
    private String showDCMenu;
    private String showDCMDMMenu;

    public String getSave() { return save; }
    public void setSave(String save) { this.save = save; }
    public String getRemove() { return remove; }
    public void setRemove(String remove) { this.remove = remove; }
    public String getServerName() { return serverName; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public String getServerPort() { return serverPort; }
    public void setServerPort(String serverPort) { this.serverPort = serverPort; }
    public String getServerProtocol() { return serverProtocol; }
    public void setServerProtocol(String serverProtocol) { this.serverProtocol = serverProtocol; }
    public String getOperation() { return operation; }
    public void setOperation(String operation) { this.operation = operation; }
    public String getApiKey() { return apiKey; }
    public void setApiKey(String apiKey) { this.apiKey = apiKey; }
    public String getSyncToDC() { return syncToDC; }
    public void setSyncToDC(String syncToDC) { this.syncToDC = syncToDC; }
    public String getSyncDataToDC() { return syncDataToDC; }
    public void setSyncDataToDC(String syncDataToDC) { this.syncDataToDC = syncDataToDC; }
    public String getShowDCMenu() { return showDCMenu; }
    public void setShowDCMenu(String showDCMenu) { this.showDCMenu = showDCMenu; }
    public String getShowDCMDMMenu() { return showDCMDMMenu; }
    public void setShowDCMDMMenu(String showDCMDMMenu) { this.showDCMDMMenu = showDCMDMMenu; }

    /** Clears every field (the one caller asks for all). */
    public void clearAllFileds(boolean all) {
        // The chained assignments across these two lines set all eleven fields to null, so any
        // field added later must also be added here.
        save = remove = operation = apiKey = syncToDC = syncDataToDC = null;
        serverName = serverPort = serverProtocol = showDCMenu = showDCMDMMenu = null;
    }
}
