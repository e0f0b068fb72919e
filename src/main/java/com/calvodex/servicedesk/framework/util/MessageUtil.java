/*
 * Builds status messages for the user from resource keys, in the language of the current user. It
 * can also wrap such an error message in a ServiceDeskException that carries the same form.
 */
package com.calvodex.servicedesk.framework.util;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import org.json.JSONObject;

/** Status messages shown to the user: a type (error, success, info) and the text of a key in the thread user's language. */
public class MessageUtil {

    private static final MessageUtil INSTANCE = new MessageUtil();

    public static MessageUtil getInstance() {
        return INSTANCE;
    }

    /** The status message form: {"type": type, "message": the key's text}. */
    public JSONObject constructMSGForm(String type, String key) {
        // The resource bundle is built on each call from the current user's id, so the text
        // follows that user's language.
        String message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString(key);
        return new JSONObject().put("type", type).put("message", message);
    }

    /** A refusal whose message is the key's text, with its error status message form. */
    public ServiceDeskException constructSDException(String key) {
        JSONObject form = constructMSGForm("error", key);
        // The exception's message and its status form hold the same text, so a caller can show
        // either one.
        ServiceDeskException exception = new ServiceDeskException(form.getString("message"));
        exception.setStatusMessageForm(form);
        return exception;
    }
}
