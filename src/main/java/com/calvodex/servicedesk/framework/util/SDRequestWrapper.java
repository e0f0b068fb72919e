/*
 * Wraps an incoming servlet request without changing any behaviour, so every call passes through
 * to the wrapped request.
 */
package com.calvodex.servicedesk.framework.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/** A web request as the service desk's own code hands it on. */
public class SDRequestWrapper extends HttpServletRequestWrapper {

    public SDRequestWrapper(HttpServletRequest request) {
        super(request);
    }
}
