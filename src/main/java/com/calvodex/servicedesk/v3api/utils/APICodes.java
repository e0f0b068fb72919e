/*
 * Maps each v3 API error of the service desk to its numeric status code, which callers read
 * through getCode.
 */
package com.calvodex.servicedesk.v3api.utils;

/** Status codes of the service desk's own v3 API errors. */
public final class APICodes {

    private APICodes() {
    }

    public enum CodeEnum {
        /** The support group given does not belong to the record's site. */
        SITE_GROUP_MISMATCH(4016);

        private final int code;

        CodeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
