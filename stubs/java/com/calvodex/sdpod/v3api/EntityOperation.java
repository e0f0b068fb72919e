/* Stand-in for the v3 API framework: the operation an API request performs. */
package com.calvodex.sdpod.v3api;

public enum EntityOperation {
    GET, ADD, UPDATE, DELETE
}
