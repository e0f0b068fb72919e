/* Stand-in for the v3 API framework: a write on an entity, with the request and the bean before (read-only) and after it. */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

public class EntityEvent {

    private final EventType type;
    public final APIRequest request;
    public final EntityBeanObject old_ro_beanobj;
    public final EntityBeanObject new_beanobj;

    public EntityEvent(EventType type, APIRequest request, EntityBeanObject oldBean, EntityBeanObject newBean) {
        this.type = type;
        this.request = request;
        this.old_ro_beanobj = oldBean;
        this.new_beanobj = newBean;
    }

    public EventType getType() {
        return type;
    }
}
