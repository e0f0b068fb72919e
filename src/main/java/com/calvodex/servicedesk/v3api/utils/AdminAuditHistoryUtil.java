/*
 * Builds and stores admin audit records. getParamMapForAdminAudit builds the parameter map, and
 * populateAdminAuditHistory reads it back by the same keys (module, operation, entityId).
 * populateAdminAuditHistory then turns the field diffs into a JSON array and adds one
 * AdminAuditHistory row per call, stamped with the current user and time. The shared instance
 * holds no state.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The admin audit history: one AdminAuditHistory row (MODULE, OPERATION, ENTITYID, USERID, AUDITTIME,
 * DIFF: a JSON array of {field, old_value, new_value}) for each change an administrator makes.
 */
public class AdminAuditHistoryUtil {

    private static final AdminAuditHistoryUtil INSTANCE = new AdminAuditHistoryUtil();

    public static AdminAuditHistoryUtil getInstance() {
        return INSTANCE;
    }

    /** The paramMap of populateAdminAuditHistory for the operation on the module's record (its name is not recorded). */
    public static HashMap<String, Object> getParamMapForAdminAudit(String operation, String module, Long entityId, String entityName) {
        // These keys must match the ones populateAdminAuditHistory reads; entityId may be null,
        // and then the bean's id is used there.
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("operation", operation);
        paramMap.put("module", module);
        paramMap.put("entityId", entityId);
        return paramMap;
    }

    /** Records the change that paramMap names (module, operation, entityId: else the bean's id) with its field diffs, if any. */
    public void populateAdminAuditHistory(List<FieldDiff> fieldDiffs, EntityBeanObject bean, Map paramMap) throws Exception {
        JSONArray diff = new JSONArray();
        // With null diffs the array stays empty, so DIFF is stored as an empty JSON array rather
        // than null.
        if (fieldDiffs != null) {
            for (FieldDiff fieldDiff : fieldDiffs) {
                diff.put(new JSONObject().put("field", fieldDiff.getFieldName()).put("old_value", fieldDiff.getOldValue()).put("new_value", fieldDiff.getNewValue()));
            }
        }
        Object entityId = paramMap.get("entityId");
        Row row = new Row("AdminAuditHistory");
        row.set("MODULE", paramMap.get("module"));
        row.set("OPERATION", paramMap.get("operation"));
        // The bean's id is used only when the map has no entityId; with neither, ENTITYID is null.
        row.set("ENTITYID", entityId == null && bean != null ? bean.getId() : entityId);
        row.set("USERID", ServiceDeskUtil.getInstance().getUserId());
        // Epoch milliseconds at the moment the row is built.
        row.set("AUDITTIME", System.currentTimeMillis());
        row.set("DIFF", diff.toString());
        DataObject dataObject = new DataObject();
        dataObject.addRow(row);
        DataAccessUtil.getInstance().add(dataObject);
    }
}
