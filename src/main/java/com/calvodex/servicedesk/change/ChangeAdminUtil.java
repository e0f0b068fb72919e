/*
 * Reads change administration data straight from the database through DataAccessUtil: the members
 * of every CAB with their user names, and a stage id looked up by its internal name. One shared
 * instance serves all callers and holds no state, so the calls need no order.
 */
package com.calvodex.servicedesk.change;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Iterator;

/** Change administration: stages and the Change Advisory Boards (CABMember: CABID, USERID). */
public class ChangeAdminUtil {

    private static final ChangeAdminUtil INSTANCE = new ChangeAdminUtil();

    public static ChangeAdminUtil getInstance() {
        return INSTANCE;
    }

    /** User id to name of every member of any CAB. */
    public HashMap<Long, String> getAllCABMembers() throws Exception {
        HashMap<Long, String> members = new HashMap<>();
        // A null criteria reads every CABMember row. A user on several boards is put again but
        // keeps one entry, so rows (1, 7) and (2, 7) give the single key 7.
        Iterator<Row> rows = DataAccessUtil.getInstance().get("CABMember", null).getRows("CABMember");
        while (rows.hasNext()) {
            Long userId = rows.next().getLong("USERID");
            members.put(userId, ServiceDeskUtil.getInstance().getUserName(userId));
        }
        return members;
    }

    /** The id of the stage of the internal name; null when there is none. */
    public Long getStageId(String internalName) throws Exception {
        // Only the first matching row is used, so two stages sharing an internal name give
        // whichever row comes back first.
        Row row = DataAccessUtil.getInstance().get("ChangeStageDefinition", new Criteria(Column.getColumn("ChangeStageDefinition", "INTERNALNAME"), internalName,
                QueryConstants.EQUAL)).getFirstRow("ChangeStageDefinition");
        return row == null ? null : row.getLong("STAGEID");
    }
}
