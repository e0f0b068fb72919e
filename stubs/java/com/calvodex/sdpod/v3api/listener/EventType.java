/* Stand-in for the v3 API framework: the kind of write an entity listener is told of. */
package com.calvodex.sdpod.v3api.listener;

public enum EventType {
    ADD, UPDATE, DELETE
}
