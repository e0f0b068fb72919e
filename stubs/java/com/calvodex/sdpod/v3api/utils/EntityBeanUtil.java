/* Stand-in for the v3 API framework: reads a record of an entity as a bean. */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

public final class EntityBeanUtil {

    private EntityBeanUtil() {
    }

    public static EntityBeanObject getTempObject(Entity entity, Long id) throws Exception {
        return entity.getHandlerInstance().getBean(id);
    }
}
