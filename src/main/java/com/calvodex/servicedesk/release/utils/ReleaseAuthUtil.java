/*
 * Decides release access for a user: site scoping of ReleaseDetails queries, and view and edit
 * rights per stage. getReleasePermissionsForAllStages walks the cached stage list from
 * ReleaseAdminUtil and calls getPermissionsForRelease for each stage. That method grants
 * everything to privileged users. For anyone else it reads the ReleaseRolePermission rows of the
 * roles the user holds on the release, found through ReleaseUtil.getRoleUserIdMapping.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Who may see and act on releases. */
public class ReleaseAuthUtil {

    private static final ReleaseAuthUtil INSTANCE = new ReleaseAuthUtil();

    public static ReleaseAuthUtil getInstance() {
        return INSTANCE;
    }

    /** Limits a query on ReleaseDetails to the user's sites when their site access is restricted. */
    public void applyScopingRulesForSelectQuery(SelectQuery query, Long userId) {
        Criteria sites = ServiceDeskUtil.getInstance().getUserSiteCriteria(Column.getColumn("ReleaseDetails", "SITEID"), userId);
        // Existing criteria are kept and ANDed with the site criteria, so scoping only ever
        // narrows a query.
        query.setCriteria(query.getCriteria() == null ? sites : query.getCriteria().and(sites));
    }

    /** Each stage's permissions (internal name -> {view, edit}) of the user on the release. */
    public JSONObject getReleasePermissionsForAllStages(EntityBeanObject release, Long userId) throws Exception {
        JSONObject permissions = new JSONObject();
        JSONArray stages = ReleaseAdminUtil.getInstance().getAllReleaseStageDataFromCache();
        for (int i = 0; i < stages.length(); i++) {
            JSONObject stage = stages.getJSONObject(i);
            // Only the MAIN entry is kept, copied into a new JSONObject, so each stage's internal
            // name maps to something like {"view": true, "edit": false}.
            permissions.put(stage.getString("internal_name"), new JSONObject(getPermissionsForRelease(release, userId, stage.getLong("id")).get("MAIN")));
        }
        return permissions;
    }

    /**
     * {"MAIN": {view, edit}} of the user on the release (null: a new one) in the stage: everything for the system user,
     * SDAdmin and ModifyReleases; else what the ReleaseRolePermission rows (ROLEID, STAGEID, VIEW, EDIT) of the roles the user
     * holds in the release give in the stage. Edit implies view.
     */
    public Hashtable<String, Hashtable<String, Boolean>> getPermissionsForRelease(EntityBeanObject release, Long userId, Long stageId) throws Exception {
        ServiceDeskUtil util = ServiceDeskUtil.getInstance();
        // The null check guards only the system user comparison; the role checks get the id as it
        // is. Because && binds tighter than ||, any one of the three conditions grants both view
        // and edit.
        boolean view = userId != null && userId.equals(util.getSystemUser()) || util.isUserContainsRole("SDAdmin", userId)
                || util.isUserContainsRole("ModifyReleases", userId);
        boolean edit = view;
        List<Long> roles = new ArrayList<>();
        // Role rows are read only when no full grant applies and the release exists. A new release
        // (null) without a grant gives view and edit both false.
        if (!edit && release != null) {
            ReleaseUtil.getInstance().getRoleUserIdMapping(release.optJSONArray("roles"), null).forEach((role, users) -> {
                // A user holds a role when the role's user set contains the id. Role entries
                // without a user add the role with an empty set, which never matches.
                if (users.contains(userId)) {
                    roles.add(role);
                }
            });
        }
        // The rows of all the user's roles in this stage are ORed together, so one role with VIEW
        // and another with EDIT give both true. A null or false flag adds nothing.
        if (!roles.isEmpty()) {
            Criteria criteria = new Criteria(Column.getColumn("ReleaseRolePermission", "ROLEID"), roles.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("ReleaseRolePermission", "STAGEID"), stageId, QueryConstants.EQUAL));
            for (Iterator<Row> rows = DataAccessUtil.getInstance().get("ReleaseRolePermission", criteria).getRows("ReleaseRolePermission"); rows.hasNext();) {
                Row row = rows.next();
                view |= Boolean.TRUE.equals(row.get("VIEW"));
                edit |= Boolean.TRUE.equals(row.get("EDIT"));
            }
        }
        Hashtable<String, Boolean> main = new Hashtable<>();
        // Edit implies view here, so a row granting only EDIT still gives view true.
        main.put("view", view || edit);
        main.put("edit", edit);
        Hashtable<String, Hashtable<String, Boolean>> permissions = new Hashtable<>();
        permissions.put("MAIN", main);
        return permissions;
    }
}
