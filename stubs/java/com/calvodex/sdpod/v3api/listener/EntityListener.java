/* Stand-in for the v3 API framework: a listener that v3-entities.json registers on an entity; the engine calls it after each write. */
package com.calvodex.sdpod.v3api.listener;

public interface EntityListener {

    default void afterDBEvent(EntityEvent event) throws Exception {
    }
}
