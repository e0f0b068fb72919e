/*
 * Cleans up after custom modules are deleted by removing the admin audit history rows filed under
 * the module's name. Two private helpers build queries through the persistence layer. One looks up
 * a role id by its name through the helpdesk settings. The other loads accounts together with
 * their logins and authorized roles for the users that a JSON rule selects.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.UserHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.logging.Logger;

import org.json.JSONArray;

public class CustomModuleListener implements EntityListener {

    private static final Logger LOGGER = Logger.getLogger(CustomModuleListener.class.getName());

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        // Only delete events are handled. The module name comes from the old read-only bean and
        // must exactly equal the audit row's MODULE value.
        if(event.getType() == EventType.DELETE){
            Criteria crit= new Criteria(Column.getColumn("AdminAuditHistory","MODULE"),event.old_ro_beanobj.getString("name"),QueryConstants.EQUAL);
            DataAccessUtil.getInstance().delete(crit);
        }
    }

    private Long getRoleId(String roleName) throws DataAccessException {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaRole"));
        sql.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
        sql.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
        sql.setCriteria(new Criteria(Column.getColumn("AaaRole","NAME"),roleName,QueryConstants.EQUAL));
        // The lookup runs through the helpdesk settings rather than direct data access. Only the
        // first AaaRole row is read, so if role names repeat, whichever matching row comes first
        // wins.
        DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sql);
        Row row = dObj.getFirstRow("AaaRole");
        return row.getLong("ROLE_ID");
    }

    private DataObject getDataObject(JSONArray critJSON) throws Exception {

        SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaAccount"));
        sql.addSelectColumn(Column.getColumn("AaaAccount", "*"));
        // Left joins keep accounts that lack an authorized role row. The IN criteria set later on
        // AaaLogin.USER_ID still drops accounts with no login, because their USER_ID is null.
        Join join = new Join("AaaAccount", "AaaLogin",
                new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, QueryConstants.LEFT_JOIN);
        sql.addJoin(join);
        sql.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        join = new Join("AaaAccount", "SDAuthorizedRole",
                new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"},
                QueryConstants.LEFT_JOIN);
        sql.addJoin(join);
        sql.addSelectColumn(Column.getColumn("SDAuthorizedRole", "*"));

        UserHandler userHandler = (UserHandler)Entity.getByName("user").getHandlerInstance();
        // The subquery starts from the user entity's query with no select columns and selects only
        // USER_ID. It is filtered by the rule parsed from critJSON, and the helpdesk criteria are
        // then added to it.
        SelectQuery query = userHandler.getSelectQueryWithoutSelectColumns();
        query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        Rule rule = RuleParser.getRule(critJSON);
        Criteria searchCriteria = userHandler.getCriteria(rule, query);
        query.setCriteria(searchCriteria);
        MDHSettings.getInstance().updateHelpdeskCriteria(query);
        // The subquery becomes a derived column aliased USERID, so the outer query returns only
        // account, login and role rows for the users the rule matched.
        DerivedColumn derivedCol = new DerivedColumn("USERID", query);
        sql.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), derivedCol, QueryConstants.IN));
        return DataAccessUtil.getInstance().get(sql);
    }
}
