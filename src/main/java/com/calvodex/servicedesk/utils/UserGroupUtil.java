/*
 * Reads the user groups of the thread's user and the groups a module record is limited to. Group
 * limits follow a naming rule: for module m, the mapping table is "mUGMapping" and its record
 * column is m upper-cased plus "ID". That table is joined to UserGroup to get the group names.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * User groups (UserGroup: USERGROUPID, NAME) and their users (UserGroupMember: USERGROUPID, USERID).
 * A module's records are limited to groups by its table <module>UGMapping (<MODULE>ID, USERGROUPID).
 */
public class UserGroupUtil {

    private static final UserGroupUtil INSTANCE = new UserGroupUtil();

    public static UserGroupUtil getInstance() {
        return INSTANCE;
    }

    /** The ids of the groups the thread's user belongs to. */
    public ArrayList<Long> getUserGroupsForLoggedInUser() throws DataAccessException {
        ArrayList<Long> groups = new ArrayList<>();
        // The user id comes from ServiceDeskUtil for the current thread. The iterator yields the
        // USERGROUPID of each matching member row, and it is empty when the user belongs to no
        // group.
        Iterator<Object> ids = DataAccessUtil.getInstance().get("UserGroupMember",
                new Criteria(Column.getColumn("UserGroupMember", "USERID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL))
                .get("UserGroupMember", "USERGROUPID");
        ids.forEachRemaining(id -> groups.add((Long) id));
        return groups;
    }

    public TreeMap<String, String> getSelectedUserGroupsList(Long recordId, String module) throws DataAccessException {
        // Passes a null mode.
        return getSelectedUserGroupsList(recordId, module, null);
    }

    /**
     * The groups the module's record is limited to: group id (as a String) to group name. The mode
     * names the form the list is for ("edit"); the groups are the same.
     */
    public TreeMap<String, String> getSelectedUserGroupsList(Long recordId, String module, String mode) throws DataAccessException {
        // Example: module "Solution" gives the table SolutionUGMapping and the column SOLUTIONID.
        // A module whose name does not follow this rule names a table or column that does not
        // exist.
        String mapping = module + "UGMapping";
        SelectQuery query = new SelectQueryImpl(Table.getTable(mapping));
        query.addJoin(new Join(mapping, "UserGroup", new String[]{"USERGROUPID"}, new String[]{"USERGROUPID"}, QueryConstants.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("UserGroup", "*"));
        query.setCriteria(new Criteria(Column.getColumn(mapping, module.toUpperCase() + "ID"), recordId, QueryConstants.EQUAL));
        // The TreeMap sorts entries by the id string, so "10" comes before "9". Several mapping
        // rows for one group collapse into a single entry.
        TreeMap<String, String> groups = new TreeMap<>();
        Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("UserGroup");
        rows.forEachRemaining(row -> groups.put(String.valueOf(row.getLong("USERGROUPID")), row.getString("NAME")));
        return groups;
    }
}
