/*
 * Serves the change API with closure checks, settings and the parent change of a request.
 * checkForClosureMandatoryRules finds the stage of the status, reads that stage's mandatory
 * closure rules and tests each named field on the change bean. getParentChangeJSON stores the
 * fetched parent change in the request's transient values, so later calls during the same request
 * reuse it without another GET.
 */
package com.calvodex.servicedesk.changes.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/** Change rules and settings for the v3 API. */
public class ChangeODAPIUtil {

    private static final ChangeODAPIUtil INSTANCE = new ChangeODAPIUtil();

    public static ChangeODAPIUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The fields the closure rules of the status's stage make mandatory (ChangeClosureRules: STAGEID, FIELDNAME, ISMANDATORY)
     * that the change leaves empty; with throwIfMissing, any such field is an error (4012).
     */
    public List<String> checkForClosureMandatoryRules(EntityBeanObject change, Long statusId, boolean throwIfMissing) throws Exception {
        // The status row supplies the stage whose closure rules apply.
        Row status = DataAccessUtil.getInstance().get("ChangeStatusDefinition", new Criteria(Column.getColumn("ChangeStatusDefinition", "STATUSID"), statusId,
                QueryConstants.EQUAL)).getFirstRow("ChangeStatusDefinition");
        List<String> missing = new ArrayList<>();
        // Only rules with ISMANDATORY true for that stage are read, so an optional rule never
        // marks a field as missing.
        Criteria criteria = new Criteria(Column.getColumn("ChangeClosureRules", "STAGEID"), status == null ? null : status.get("STAGEID"), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ChangeClosureRules", "ISMANDATORY"), Boolean.TRUE, QueryConstants.EQUAL));
        Iterator<Row> rules = DataAccessUtil.getInstance().get("ChangeClosureRules", criteria).getRows("ChangeClosureRules");
        while (rules.hasNext()) {
            String field = rules.next().getString("FIELDNAME");
            // A field counts as empty when it is absent, JSON null, or blank text after toString,
            // so "  " is missing while 0 or false is present. For example, with rules for title
            // and reason, a change with title "Fix" and no reason gives [reason].
            if (change.opt(field) == null || change.opt(field) == JSONObject.NULL || change.opt(field).toString().isBlank()) {
                missing.add(field);
            }
        }
        // With throwIfMissing false, the caller gets the list, which may be empty. With it true,
        // an empty list still returns normally and a non-empty one raises 4012 carrying the field
        // names.
        if (throwIfMissing && !missing.isEmpty()) {
            throw new SDPAPIException(4012, missing);
        }
        return missing;
    }

    /** A change setting: the GlobalConfig value of the parameter in the category. */
    public String getChangeConfigParamValue(String category, String parameter) {
        // GlobalConfig takes the parameter first and the category second, the reverse of this
        // method's argument order.
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
    }

    /** The change the request sits under (the given id, else the request's parent), kept in the request as PARENT_CHANGE_JSON. */
    public JSONObject getParentChangeJSON(APIRequest request, Long changeId, Boolean skipAuthorization) throws Exception {
        // The cache key is fixed, so a stored change is returned even when a later call during the
        // same request passes a different changeId.
        JSONObject change = (JSONObject) request.getTransientValue("PARENT_CHANGE_JSON");
        if (change == null) {
            // When no id is given, the id comes from the request's navigationInfo.
            change = SDPAPIUtil.getJSONObjectForEntity("change", changeId != null ? changeId : request.navigationInfo.id, EntityOperation.GET, null, null,
                    skipAuthorization, request.userId);
            request.setTransientValue("PARENT_CHANGE_JSON", change);
        }
        return change;
    }
}
