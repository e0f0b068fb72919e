/* Stand-in for the v3 API framework: where a request sits under a parent record: the parent entity and id, the field leading down, and the parent's own navigation. */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

public class NavigationInfo {

    public final Entity entity;
    public Long id;
    public final Field field;
    public final NavigationInfo parent;

    public NavigationInfo(Entity entity, Long id, Field field, NavigationInfo parent) {
        this.entity = entity;
        this.id = id;
        this.field = field;
        this.parent = parent;
    }
}
