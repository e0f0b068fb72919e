/* Stand-in for the v3 API framework: a handler that keeps its entity's table in memory until the table is written, and answers lookups by a field from it. */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DataStore;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.rule.RuleParser;

import java.util.Iterator;

import org.json.JSONArray;

public class CachedEntityHandler extends EntityHandler {

    private volatile DataObject cache;

    @Override
    public void setEntity(Entity entity) {
        super.setEntity(entity);
        DataStore.addTableListener(table -> {
            if (table == null || table.equalsIgnoreCase(entity.getTable())) {
                cache = null;
            }
        });
    }

    public DataObject getFromCache() {
        DataObject data = cache;
        if (data == null) {
            data = DataStore.get(entity.getTable(), null);
            cache = data;
        }
        return data;
    }

    /** The cached records whose field (a lookup by its id) has one of the values, as partial beans. */
    public JSONArray getPartialData(Object[] values, String fieldName) throws Exception {
        Iterator<Row> rows = getFromCache().getRows(entity.getTable(), RuleParser.getCriteria(entity,
                RuleParser.getRule(RuleParser.getCriteriaObject(fieldName, values, QueryConstants.IN))));
        JSONArray beans = new JSONArray();
        while (rows.hasNext()) {
            beans.put(toBean(rows.next(), false));
        }
        return beans;
    }

    public EntityBeanObject getPartialData(String value, String fieldName) throws Exception {
        JSONArray beans = getPartialData(new Object[] {value}, fieldName);
        return beans.isEmpty() ? null : (EntityBeanObject) beans.get(0);
    }
}
