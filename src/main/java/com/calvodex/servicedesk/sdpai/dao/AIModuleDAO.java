/*
 * Reads single prediction modules from the AI_Module table through ResourcesUtil. Each lookup
 * builds an equality Criteria per column and turns the first matching row into an AIModule. The
 * lookups by module and by action are narrowed to the helpdesk held in MDHThreadLocal, so they
 * need a thread whose helpdesk is set; the lookup by id is not narrowed. One shared instance
 * serves every caller and keeps no state.
 */
package com.calvodex.servicedesk.sdpai.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.AIModule;

/** The predictions of the AI, from their table AI_Module (MODULEID, HELPDESKID, MODULE, ACTIONNAME, ACTION_ENABLED). */
public class AIModuleDAO {

    private static final AIModuleDAO INSTANCE = new AIModuleDAO();

    public static AIModuleDAO getInstance() {
        return INSTANCE;
    }

    private static Criteria equal(String column, Object value) {
        return new Criteria(Column.getColumn("AI_Module", column), value, QueryConstants.EQUAL);
    }

    private static AIModule find(Criteria criteria) throws DataAccessException {
        // When several rows match, only the first one returned is used; no match gives null, not
        // an exception.
        Row row = ResourcesUtil.getInstance().get("AI_Module", criteria).getFirstRow("AI_Module");
        return row == null ? null : new AIModule(row);
    }

    /** The module; null when there is none. */
    public AIModule getModule(Long moduleId) throws DataAccessException {
        return find(equal("MODULEID", moduleId));
    }

    /** The thread's helpdesk's module ("general", "request", ...) of the action; null when there is none. */
    public AIModule getModule(String module, String action) throws DataAccessException {
        return find(getHelpdeskCriteria().and(equal("MODULE", module)).and(equal("ACTIONNAME", action)));
    }

    public AIModule getModuleForAction(String action) throws DataAccessException {
        return find(getHelpdeskCriteria().and(equal("ACTIONNAME", action)));
    }

    /** The modules of the thread's helpdesk. */
    public Criteria getHelpdeskCriteria() {
        return equal("HELPDESKID", MDHThreadLocal.getHelpdesk());
    }
}
