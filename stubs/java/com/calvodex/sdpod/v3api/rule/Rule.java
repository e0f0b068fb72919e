/* Stand-in for the v3 API framework: search criteria as the API takes them: a list of {field, condition, value or values, logical_operator, children}. */
package com.calvodex.sdpod.v3api.rule;

import org.json.JSONArray;

public class Rule {

    public final JSONArray conditions;

    Rule(JSONArray conditions) {
        this.conditions = conditions;
    }
}
