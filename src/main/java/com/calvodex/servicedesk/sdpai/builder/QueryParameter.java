/*
 * Carries the text and action name of one prediction request. Each setter returns this so calls
 * can be chained, and nothing is checked, so either field stays null until it is set.
 */
package com.calvodex.servicedesk.sdpai.builder;

/** A prediction asked of the AI: the text and the action that predicts. */
public class QueryParameter {

    private String queryString;
    private String actionName;

    public QueryParameter setQueryString(String queryString) {
        this.queryString = queryString;
        return this;
    }

    public QueryParameter setActionName(String actionName) {
        this.actionName = actionName;
        return this;
    }

    public String getQueryString() {
        return queryString;
    }

    public String getActionName() {
        return actionName;
    }
}
