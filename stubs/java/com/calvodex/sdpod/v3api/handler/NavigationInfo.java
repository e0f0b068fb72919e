/* Stand-in for the v3 API framework: where a request sits under a parent record: the parent entity and id, and the parent's own navigation (the field leading down is taken, not kept). */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

public class NavigationInfo {

    public final Entity entity;
    public Long id;
    public final NavigationInfo parent;

    public NavigationInfo(Entity entity, Long id, Field field, NavigationInfo parent) {
        this.entity = entity;
        this.id = id;
        this.parent = parent;
    }
}
