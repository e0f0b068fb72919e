/*
 * Fetches one record of a release-related entity as an entity bean. It uses the handler's
 * partially cached data when it can, and otherwise a full v3 GET.
 */
package com.calvodex.servicedesk.release.utils;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;

/** Reads release records through the v3 API. */
public class ReleaseAPIUtil {

    private static final ReleaseAPIUtil INSTANCE = new ReleaseAPIUtil();

    public static ReleaseAPIUtil getInstance() {
        return INSTANCE;
    }

    /** The record; partial: from the entity's cache when it keeps one (lookups as ids, null when absent), else through a GET. */
    public EntityBeanObject getEntityBeanObjectFor(String entityName, Long id, boolean partial) throws Exception {
        EntityHandler handler = Entity.getByName(entityName).getHandlerInstance();
        // The cache path is taken only when partial is asked for and the handler is a
        // CachedEntityHandler; otherwise even a partial request does a full GET.
        if (partial && handler instanceof CachedEntityHandler) {
            JSONArray beans = ((CachedEntityHandler) handler).getPartialData(new Long[] {id}, "id");
            // The cache returns an array for the one requested id, and an empty array means there
            // is no such record.
            return beans.isEmpty() ? null : (EntityBeanObject) beans.get(0);
        }
        // The GET result is cast to EntityBeanObject, so the v3 layer must return that type for
        // this entity.
        return (EntityBeanObject) SDPAPIUtil.getJSONObjectForEntity(entityName, id, EntityOperation.GET, null, null, true, null);
    }
}
