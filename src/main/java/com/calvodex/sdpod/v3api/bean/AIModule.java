/*
 * Holds one AI_Module row as read by the Row constructor: MODULEID becomes the id and ACTIONNAME
 * the action. The no-argument constructor leaves both null.
 */
package com.calvodex.sdpod.v3api.bean;

import com.adventnet.persistence.Row;

/** A prediction of the AI (an AI_Module row): its id and its action (approvalprediction, reopenprediction, categoryprediction, ...). */
public class AIModule {

    private Long id;
    private String action;

    public AIModule() {
    }

    public AIModule(Row row) {
        id = row.getLong("MODULEID");
        action = row.getString("ACTIONNAME");
    }

    public Long getId() {
        return id;
    }

    public String getAction() {
        return action;
    }
}
