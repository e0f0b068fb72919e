/* Stand-in for the v3 API framework: an API error with its status code and the fields it names. */
package com.calvodex.sdpod.v3api;

import java.util.Collections;
import java.util.List;

public class SDPAPIException extends Exception {

    private final int code;
    private final List<String> fields;

    public SDPAPIException(int code) {
        this(code, Collections.emptyList());
    }

    public SDPAPIException(int code, String field) {
        this(code, Collections.singletonList(field));
    }

    public SDPAPIException(int code, List<String> fields) {
        super(text(code) + (fields.isEmpty() ? "" : ": " + String.join(", ", fields)));
        this.code = code;
        this.fields = fields;
    }

    private static String text(int code) {
        switch (code) {
            case 4001: return "Invalid value";
            case 4002: return "Not authorized";
            case 4007: return "Not found";
            case 4012: return "Mandatory field missing";
            default: return "Operation failed (" + code + ")";
        }
    }

    public int getCode() {
        return code;
    }

    public List<String> getFields() {
        return fields;
    }
}
