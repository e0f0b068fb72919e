/*
 * A string replacement helper that passes a null text through as null.
 */
package com.adventnet.servicedesk.common;

public class StringUtil {

    /** The text with every occurrence of find replaced. */
    public String replaceSomeString(String text, String find, String replacement) {
        return text == null ? null : text.replace(find, replacement);
    }
}
