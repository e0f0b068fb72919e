/* Stand-in for the v3 API framework: a record of an entity as JSON (ids as strings); a read-only bean refuses writes. */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityBeanObject extends JSONObject {

    protected Entity entity;
    private boolean readonly;

    public EntityBeanObject() {
    }

    /** A new bean of the entity, of the bean class v3-entities.json names for it (default this class). */
    public static EntityBeanObject getNewBeanObject(Entity entity) {
        EntityBeanObject bean = entity != null && entity.meta.has("bean")
                ? (EntityBeanObject) Entity.create(entity.meta.getString("bean")) : new EntityBeanObject();
        bean.entity = entity;
        return bean;
    }

    public String getEntityOrRelationName() {
        return entity == null ? null : entity.getName();
    }

    public Long getId() {
        Object id = opt("id");
        return id == null || id == NULL ? null : Long.valueOf(id.toString());
    }

    /** The object under the key as a bean of the entity its field refers to. */
    public EntityBeanObject getEntityBeanObject(String key) {
        Object value = opt(key);
        if (!(value instanceof JSONObject) || value instanceof EntityBeanObject) {
            return value instanceof EntityBeanObject ? (EntityBeanObject) value : null;
        }
        Field field = entity == null ? null : entity.getFieldByName(key);
        EntityBeanObject bean = getNewBeanObject(field == null ? null : field.getRefEntity());
        bean.merge((JSONObject) value);
        return bean;
    }

    public void markreadonly(boolean readonly) {
        this.readonly = readonly;
    }

    @Override
    public JSONObject put(String key, Object value) {
        if (readonly) {
            throw new IllegalStateException("Read-only " + getEntityOrRelationName() + " bean");
        }
        return super.put(key, value);
    }

    public void merge(JSONObject other) {
        for (String key : other.keySet()) {
            put(key, other.get(key));
        }
    }

    @Override
    public EntityBeanObject clone() {
        EntityBeanObject copy = getNewBeanObject(entity);
        for (String key : keySet()) {
            Object value = get(key);
            copy.put(key, value instanceof EntityBeanObject ? ((EntityBeanObject) value).clone()
                    : value instanceof JSONObject ? new JSONObject(value.toString())
                    : value instanceof JSONArray ? new JSONArray(value.toString()) : value);
        }
        copy.readonly = readonly;
        return copy;
    }
}
