/*
 * An exception that refuses a service desk operation and can carry a status message form, which is
 * kept for showing the user the reason.
 */
package com.adventnet.servicedesk;

/** A refused service desk operation; the status message form tells the user why. */
public class ServiceDeskException extends Exception {

    private Object statusMessageForm;

    public ServiceDeskException(String message) {
        super(message);
    }

    public void setStatusMessageForm(Object statusMessageForm) {
        this.statusMessageForm = statusMessageForm;
    }
}
