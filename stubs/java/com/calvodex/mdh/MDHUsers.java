/* Stand-in for the multi-helpdesk layer's user lookup: the user the current thread works for. */
package com.calvodex.mdh;

public class MDHUsers {

    private static final MDHUsers INSTANCE = new MDHUsers();

    public static MDHUsers getInstance() {
        return INSTANCE;
    }

    public Long getUserId() {
        return MDHThreadLocal.getUserId();
    }
}
