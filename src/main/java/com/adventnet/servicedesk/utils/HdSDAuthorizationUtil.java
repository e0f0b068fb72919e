/*
 * Adds one lookup to the inherited authorization checks: the user's AaaLogin row, found by USER_ID
 * through DataAccessUtil.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.Row;

/** The helpdesk's authorization checks. */
public class HdSDAuthorizationUtil extends SDAuthorizationUtil {

    private static final HdSDAuthorizationUtil INSTANCE = new HdSDAuthorizationUtil();

    public static HdSDAuthorizationUtil getInstance() {
        return INSTANCE;
    }

    /** The user's AaaLogin row; null when the user has no login. */
    public Row hasLogin(Long userId) throws Exception {
        // Returns the row itself rather than a boolean, and the first match counts.
        return DataAccessUtil.getInstance().getRow("AaaLogin", "USER_ID", userId);
    }
}
