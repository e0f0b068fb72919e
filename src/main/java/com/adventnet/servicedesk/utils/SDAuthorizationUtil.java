/*
 * Resolves the request's signed-in user through ServiceDeskUtil, then looks for the permission
 * among that user's role names.
 */
package com.adventnet.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;

/** Tells whether the user signed in on a request holds a permission (a role of the role tables). */
public class SDAuthorizationUtil {

    public boolean isUserPermitted(HttpServletRequest request, String permission) {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        return sdUtil.isUserContainsRole(permission, sdUtil.getLoggedInUserID(request));
    }
}
