/*
 * A Struts form bean carrying a hold or resume submission. It holds the request id as text, the
 * mode and the addDesc value, each kept through plain accessors.
 */
package com.adventnet.servicedesk.helpdesk.form;

import org.apache.struts.action.ActionForm;

/** The form that holds or resumes a request: the request, "hold" or "unhold", and addDesc set when it is submitted. */
public class HoldRequestForm extends ActionForm {

    private String workOrderID;
    private String mode;
    private String addDesc;

    public String getWorkOrderID() {
        return workOrderID;
    }

    public void setWorkOrderID(String workOrderID) {
        this.workOrderID = workOrderID;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getAddDesc() {
        return addDesc;
    }

    public void setAddDesc(String addDesc) {
        this.addDesc = addDesc;
    }
}
