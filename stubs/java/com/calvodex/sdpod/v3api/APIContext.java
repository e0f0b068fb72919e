/* Stand-in for the v3 API framework: the API request the current thread is running. */
package com.calvodex.sdpod.v3api;

import com.calvodex.mdh.MDHThreadLocal;

public final class APIContext {

    private static final ThreadLocal<APIRequest> CURRENT = new ThreadLocal<>();

    private APIContext() {
    }

    public static APIRequest getAPIRequest() {
        return CURRENT.get();
    }

    /** The user of the current request, else the thread's user. */
    public static Long getLoggedInUserId() {
        APIRequest request = CURRENT.get();
        return request != null && request.userId != null ? request.userId : MDHThreadLocal.getUserId();
    }

    /** Makes the request current and returns the one it replaces. */
    public static APIRequest set(APIRequest request) {
        APIRequest previous = CURRENT.get();
        CURRENT.set(request);
        return previous;
    }
}
