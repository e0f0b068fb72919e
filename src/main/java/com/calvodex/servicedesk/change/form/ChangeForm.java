package com.calvodex.servicedesk.change.form;

import org.apache.struts.action.ActionForm;

/** The form of the change pages. */
public class ChangeForm extends ActionForm {
}
