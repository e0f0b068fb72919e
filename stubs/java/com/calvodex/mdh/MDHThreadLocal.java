/* Stand-in for the multi-helpdesk layer: the helpdesk and the user the current thread works for (set by the sign-in filter for a request, or by the code itself). */
package com.calvodex.mdh;

public final class MDHThreadLocal {

    private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();
    private static final ThreadLocal<Long> USER = new ThreadLocal<>();

    private MDHThreadLocal() {
    }

    public static Long getHelpdesk() {
        return HELPDESK.get();
    }

    public static void setHelpdeskId(Long helpdeskId) {
        HELPDESK.set(helpdeskId);
    }

    /** Makes the helpdesk the thread's one; its details are read from the HelpDesk table when asked. */
    public static void loadHelpdeskDetails(Long helpdeskId) {
        setHelpdeskId(helpdeskId);
    }

    public static Long getUserId() {
        return USER.get();
    }

    public static void setUserId(Long userId) {
        USER.set(userId);
    }

    public static void clear() {
        HELPDESK.remove();
        USER.remove();
    }
}
