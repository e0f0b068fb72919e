/*
 * Reads the approvals of a record's approval levels in two ways. The first queries the database,
 * joining ApprovalDetails to the level table that the module's approval level entity names. The
 * second calls the v3 list API for the change's levels in one stage. The entity supplies the table
 * and column names, so the same query works for any module that has a <module>_approval_level
 * entity.
 */
package com.calvodex.servicedesk.changes.approvals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

/** Change approvals: approval levels (ChangeApprovalLevel) and their approvals (ApprovalDetails). */
public class CMApprovalUtil {

    private static final CMApprovalUtil INSTANCE = new CMApprovalUtil();

    public static CMApprovalUtil getInstance() {
        return INSTANCE;
    }

    /** The ApprovalDetails rows (not deleted) of the record's levels that are not deleted; module names the levels' entity (change: change_approval_level). */
    public DataObject getApprovalsDOForEntity(Long entityId, String module) throws Exception {
        // The table, id column and link column of the join and filter all come from this entity,
        // not from fixed names.
        Entity level = Entity.getByName(module + "_approval_level");
        SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        query.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        query.addJoin(new Join("ApprovalDetails", level.getTable(), new String[] {"LEVELID"}, new String[] {level.getIdColumn()}, QueryConstants.INNER_JOIN));
        // All three conditions must hold: the level belongs to the record, the level is not
        // flagged deleted, and the approval is not flagged deleted. Rows whose DELETED flag is
        // false pass the NOT_EQUAL TRUE test.
        query.setCriteria(new Criteria(Column.getColumn(level.getTable(), level.getLinkColumn()), entityId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(level.getTable(), "DELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL))
                .and(new Criteria(Column.getColumn("ApprovalDetails", "DELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL)));
        return DataAccessUtil.getInstance().get(query);
    }

    /** The list response ("approval_levels") of the change's approval levels in the stage. */
    public JSONObject getApprovalsForAStage(Long changeId, Long stageId) throws Exception {
        // Levels are filtered by stage id, and at most 100 come back in one call. The call runs as
        // the system user rather than as a caller-supplied user.
        JSONObject listInfo = new JSONObject().put("search_fields", new JSONObject().put("stage.id", stageId)).put("row_count", 100);
        return SDPAPIUtil.invokeListAPICall("change_approval_level", new JSONObject().put("list_info", listInfo), "/changes/" + changeId + "/approval_levels",
                ServiceDeskUtil.getInstance().getSystemUser(), true, false).er.getResultJSON(EntityOperation.GET);
    }
}
