/* Stand-in for the v3 API framework: the values at a dotted path of a bean (change.roles.user), through arrays; the first step may name the bean's entity. */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class XPathEvaluator {

    private XPathEvaluator() {
    }

    public static JSONArray evaluate(EntityBeanObject bean, String xpath) {
        List<Object> current = new ArrayList<>(List.of(bean));
        String[] steps = xpath.split("\\.");
        for (int i = steps[0].equals(bean.getEntityOrRelationName()) ? 1 : 0; i < steps.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object value : current) {
                Object child = value instanceof JSONObject ? ((JSONObject) value).opt(steps[i]) : null;
                if (child instanceof JSONArray) {
                    ((JSONArray) child).forEach(next::add);
                } else if (child != null && child != JSONObject.NULL) {
                    next.add(child);
                }
            }
            current = next;
        }
        return new JSONArray(current);
    }
}
