/* Stand-in for the v3 API framework: a field of an entity, as v3-entities.json maps it to a column, a lookup, a link table or child records. */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

public class Field {

    private final String name;
    public final JSONObject meta;

    Field(String name, JSONObject meta) {
        this.name = name;
        this.meta = meta;
    }

    public String getName() {
        return name;
    }

    /** The entity table's column; null for child records and a link table (whose "column" is the link table's). */
    public String getColumn() {
        return meta.has("via") ? null : meta.optString("column", null);
    }

    /** The entity a lookup, link table or child field refers to; null for a plain column. */
    public Entity getRefEntity() {
        return meta.has("entity") ? Entity.getByName(meta.getString("entity")) : null;
    }

    public boolean isChild() {
        return getColumn() == null && !meta.has("via") && meta.has("entity");
    }

    public String getType() {
        return meta.optString("type", meta.has("entity") ? "lookup" : "String");
    }

    public String getDisplayType() {
        return meta.optString("display_type", meta.has("entity") ? "Pick List" : "Single Line");
    }

    public String getDisplayValue() {
        return meta.optString("display_name", name);
    }

    public JSONObject getMetaInfo(String reqPath, Object context) {
        JSONObject info = new JSONObject().put("name", name).put("display_name", getDisplayValue())
                .put("type", getType()).put("display_type", getDisplayType());
        return info.putOpt("lookup_entity", meta.optString("entity", null));
    }
}
