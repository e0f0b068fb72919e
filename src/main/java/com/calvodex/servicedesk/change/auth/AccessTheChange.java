/*
 * Gathers the attachments stored against one change. It queries the Attachment rows of the change
 * module that carry the change's id and returns them keyed by attachment id. The shared instance
 * keeps no state.
 */
package com.calvodex.servicedesk.change.auth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/** What of a change a user reaches. */
public class AccessTheChange {

    private static final AccessTheChange INSTANCE = new AccessTheChange();

    public static AccessTheChange getInstance() {
        return INSTANCE;
    }

    /** The change's own attachments: attachment id to {"Name", "Size" (bytes)}. */
    public TreeMap<String, HashMap> getAllAttachments(Long changeId) throws Exception {
        // Both conditions must hold, so an attachment of another module that has the same numeric
        // entity id is left out.
        Criteria criteria = new Criteria(Column.getColumn("Attachment", "MODULE"), "change", QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Attachment", "ENTITYID"), changeId, QueryConstants.EQUAL));
        // A TreeMap keyed by the id as a string sorts lexically, so "10" comes before "9". A
        // change with no attachments gives an empty map.
        TreeMap<String, HashMap> attachments = new TreeMap<>();
        Iterator<Row> rows = DataAccessUtil.getInstance().get("Attachment", criteria).getRows("Attachment");
        while (rows.hasNext()) {
            Row row = rows.next();
            HashMap<String, Object> details = new HashMap<>();
            details.put("Name", row.getString("NAME"));
            details.put("Size", row.getLong("ATTACHMENTSIZE"));
            attachments.put(row.getString("ATTACHMENTID"), details);
        }
        return attachments;
    }
}
