/*
 * Reads one change template row by id. It returns the template's name together with the set of
 * field names parsed from its comma separated FIELDS column.
 */
package com.calvodex.servicedesk.changes.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/** Change templates (ChangeTemplate: TEMPLATEID, NAME, FIELDS, the comma separated fields the template holds). */
public class ChangeTemplateODAPIUtil {

    private static final ChangeTemplateODAPIUtil INSTANCE = new ChangeTemplateODAPIUtil();

    public static ChangeTemplateODAPIUtil getInstance() {
        return INSTANCE;
    }

    /** {"NAME", "FIELDS" (the set of the template's field names)}. */
    public HashMap getTemplateProperties(Long templateId) throws Exception {
        Row row = DataAccessUtil.getInstance().get("ChangeTemplate", new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), templateId,
                QueryConstants.EQUAL)).getFirstRow("ChangeTemplate");
        // An unknown template id raises error 4007 rather than giving a null result.
        if (row == null) {
            throw new SDPAPIException(4007, "template " + templateId);
        }
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("NAME", row.getString("NAME"));
        // The whole string is trimmed and the spaces around each comma are dropped, so " a , b,a "
        // gives the set {a, b}. An empty FIELDS value gives a set holding the empty string, and a
        // null value throws a NullPointerException.
        properties.put("FIELDS", new HashSet<>(Arrays.asList(row.getString("FIELDS").trim().split("\\s*,\\s*"))));
        return properties;
    }
}
