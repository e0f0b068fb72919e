/* Stand-in for the v3 API framework: the final status of an API response. */
package com.calvodex.sdpod.v3api.message;

public enum MessageType {
    SUCCESS, FAILED
}
