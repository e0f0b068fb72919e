/*
 * Fetches change stages and statuses through SDPAPIUtil's v3 API helpers rather than the database.
 * It reads stages by a set of internal names, one status by its id, and a status list filtered by
 * internal name and stage.
 */
package com.calvodex.servicedesk.changes.admin;

import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/** Change stages and statuses through the v3 API. */
public class ChangeAdminODAPIUtil {

    private static final ChangeAdminODAPIUtil INSTANCE = new ChangeAdminODAPIUtil();

    public static ChangeAdminODAPIUtil getInstance() {
        return INSTANCE;
    }

    /** The stages of the internal names. */
    public JSONArray getChangeStagesFromInternalNames(String... internalNames) throws Exception {
        // All the internal names go into one IN search criteria, so a single call returns every
        // matching stage. Names that match no stage add nothing to the array.
        return SDPAPIUtil.getJSONArrayForEntity("change_stage", new JSONObject().put("search_criteria",
                RuleParser.getCriteriaObject("internal_name", internalNames, QueryConstants.IN)), null, true, false);
    }

    /**
     * Returns the single change_status record of the id through a GET operation.
     */
    public JSONObject getChangeStatus(Long statusId) throws Exception {
        return SDPAPIUtil.getJSONObjectForEntity("change_status", statusId, EntityOperation.GET, null, null, true, null);
    }

    /** The list response ("change_statuses") of the statuses of the stage with the internal name. */
    public JSONObject getChangeStatusJsonFromInternalName(String internalName, Long stageId) throws Exception {
        // Both search fields apply together, so a status with the right internal name in another
        // stage is not returned. The list call's response is then read as a GET result.
        JSONObject searchFields = new JSONObject().put("internal_name", internalName).put("stage.id", stageId);
        return SDPAPIUtil.invokeListAPICall("change_status", new JSONObject().put("list_info", new JSONObject().put("search_fields", searchFields)), null, null, true, false)
                .er.getResultJSON(EntityOperation.GET);
    }
}
