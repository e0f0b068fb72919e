/*
 * Lists the notification templates that match both a module and a type, each turned into a small
 * JSON object. Callers always get an array, empty when nothing matches.
 */
package com.calvodex.sdpod.v3api.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/** Notification templates of the modules (ModuleNotificationTemplate: TEMPLATEID, MODULE, TYPE, NAME, SUBJECT, CONTENT). */
public class NotificationV3APIUtil {

    private static final NotificationV3APIUtil INSTANCE = new NotificationV3APIUtil();

    public static NotificationV3APIUtil getInstance() {
        return INSTANCE;
    }

    /** The templates of the module and type as {id, name, subject, content}. */
    public JSONObject[] getNotificationJSON(String module, String type) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ModuleNotificationTemplate", "MODULE"), module, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ModuleNotificationTemplate", "TYPE"), type, QueryConstants.EQUAL));
        List<JSONObject> templates = new ArrayList<>();
        // All matching rows come from one query and are kept in the order the DataObject returns
        // them.
        for (Iterator<Row> rows = DataAccessUtil.getInstance().get("ModuleNotificationTemplate", criteria).getRows("ModuleNotificationTemplate"); rows.hasNext();) {
            Row row = rows.next();
            // The id is written as text. A null NAME, SUBJECT or CONTENT leaves its key out,
            // because org.json's put with a null value removes the key.
            templates.add(new JSONObject().put("id", String.valueOf(row.get("TEMPLATEID"))).put("name", row.get("NAME")).put("subject", row.get("SUBJECT"))
                    .put("content", row.get("CONTENT")));
        }
        return templates.toArray(new JSONObject[0]);
    }
}
