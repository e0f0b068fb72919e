/* Stand-in for the v3 API framework: an entity of the API, as src/main/resources/v3-entities.json describes it. */
package com.calvodex.sdpod.v3api.entity;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataStore;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityListener;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * v3-entities.json maps each entity name to {table, id (id column), key (the name of one record in
 * a response; default the entity name), plural (default name + "s"), path (default "/" + plural),
 * parent and link (the column holding the parent's id), handler, listeners (class names), bean (an
 * EntityBeanObject subclass), sort (field), where (fixed field values of its records), operations
 * (convenience operation -> field values it sets), fields}. A field is a column name, or an object:
 * column (+ entity: a lookup shown as the referred record), default (value on add), via + link +
 * column + entity (a link table, for search only), entity alone (child records; inline: shown in
 * the record and added with it, one: a single child, where: the children's fixed field values).
 * A child entity is also a field of its parent, under its plural.
 */
public class Entity {

    private static Map<String, Entity> entities;

    private final String name;
    public final JSONObject meta;
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private EntityHandler handler;
    private List<EntityListener> listeners;

    private Entity(String name, JSONObject meta) {
        this.name = name;
        this.meta = meta;
    }

    private static synchronized Map<String, Entity> all() {
        if (entities == null) {
            JSONObject json = new JSONObject(new JSONTokener(Entity.class.getResourceAsStream("/v3-entities.json")));
            Map<String, Entity> map = new TreeMap<>();
            for (String name : json.keySet()) {
                Entity entity = new Entity(name, json.getJSONObject(name));
                JSONObject fields = entity.meta.optJSONObject("fields", new JSONObject());
                for (String field : new TreeSet<>(fields.keySet())) {
                    Object spec = fields.get(field);
                    entity.fields.put(field, new Field(field, spec instanceof JSONObject ? (JSONObject) spec : new JSONObject().put("column", spec)));
                }
                map.put(name, entity);
            }
            for (Entity entity : map.values()) {
                Entity parent = map.get(entity.meta.optString("parent"));
                if (parent != null) {
                    parent.fields.putIfAbsent(entity.getPluralName(), new Field(entity.getPluralName(), new JSONObject().put("entity", entity.name)));
                }
            }
            entities = map;
        }
        return entities;
    }

    /** The entity of that name; a custom module's name gives its records, as custom_module_record describes them. */
    public static Entity getByName(String name) {
        Entity entity = all().get(name);
        Row module = entity != null || name == null ? null : DataStore.get("CustomModuleDefinition",
                new Criteria(Column.getColumn("CustomModuleDefinition", "NAME"), name, QueryConstants.EQUAL)).getFirstRow("CustomModuleDefinition");
        if (module != null) {
            Entity records = all().get("custom_module_record");
            entity = new Entity(name, new JSONObject(records.meta.toString()).put("where", new JSONObject().put("module", module.getLong("ENTITY_ID"))));
            entity.fields.putAll(records.fields);
        }
        return entity;
    }

    /** The entity a path segment names: a child of the given entity, else any entity of that plural. */
    public static Entity getBySegment(Entity parent, String segment) {
        Field field = parent == null ? null : parent.getFieldByName(segment);
        if (field != null && field.isChild()) {
            return field.getRefEntity();
        }
        return all().values().stream().filter(e -> e.getPluralName().equals(segment)).findFirst().orElse(null);
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return meta.optString("key", name);
    }

    public String getPluralName() {
        return meta.optString("plural", name + "s");
    }

    public String getPath() {
        return meta.optString("path", "/" + getPluralName());
    }

    public String getTable() {
        return meta.getString("table");
    }

    public String getIdColumn() {
        return meta.getString("id");
    }

    public String getLinkColumn() {
        return meta.optString("link", null);
    }

    public Field getFieldByName(String fieldName) {
        return fields.get(fieldName);
    }

    public Collection<Field> getFields() {
        return fields.values();
    }

    public synchronized EntityHandler getHandlerInstance() {
        if (handler == null) {
            handler = (EntityHandler) create(meta.optString("handler", EntityHandler.class.getName()));
            handler.setEntity(this);
        }
        return handler;
    }

    public synchronized List<EntityListener> getListeners() {
        if (listeners == null) {
            listeners = new ArrayList<>();
            JSONArray names = meta.optJSONArray("listeners", new JSONArray());
            for (int i = 0; i < names.length(); i++) {
                listeners.add((EntityListener) create(names.getString(i)));
            }
        }
        return listeners;
    }

    /** A new instance of the named class through its no-argument constructor. */
    public static Object create(String className) {
        try {
            Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }
}
