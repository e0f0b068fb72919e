/*
 * Strips the characters that give a URL its structure from a host value, so the value cannot bring
 * a path, port or query into a URL built from it.
 */
package com.calvodex.servicedesk.security;

/** Cleans values that go into URLs. */
public class SecurityUtil {

    private static final SecurityUtil INSTANCE = new SecurityUtil();

    public static SecurityUtil getInstance() {
        return INSTANCE;
    }

    /** The host name without the characters that would end a URL's host part (path, query, fragment, user, port, escapes, spaces). */
    public String removeURLCharacters(String host) {
        // Example: "a b:80/x?y" becomes "ab80xy". A null host is returned as null.
        return host == null ? null : host.replaceAll("[/\\\\?#@:%&=;\\s]", "");
    }
}
