/*
 * Loads one change together with its stage, status and requester in a single joined query.
 */
package com.calvodex.servicedesk.change;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/** Reads a change as it was submitted. */
public class CMSubmission {

    private static final CMSubmission INSTANCE = new CMSubmission();

    public static CMSubmission getInstance() {
        return INSTANCE;
    }

    /** The change's ChangeDetails row with the rows of its stage, status and requester (AaaUser). */
    public DataObject getChangeDO(Long changeId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        // Each entry is {joined table, ChangeDetails column, joined table's column}. For example,
        // AaaUser is joined where REQUESTERID equals USER_ID.
        String[][] joins = {{"ChangeStageDefinition", "STAGEID", "STAGEID"}, {"ChangeStatusDefinition", "STATUSID", "STATUSID"}, {"AaaUser", "REQUESTERID", "USER_ID"}};
        query.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
        for (String[] join : joins) {
            // Left joins keep the change even when its stage, status or requester is missing.
            // Every column of each joined table is selected.
            query.addJoin(new Join("ChangeDetails", join[0], new String[] {join[1]}, new String[] {join[2]}, QueryConstants.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(join[0], "*"));
        }
        // The filter on CHANGEID limits the joined result to the requested change.
        query.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL));
        return DataAccessUtil.getInstance().get(query);
    }
}
