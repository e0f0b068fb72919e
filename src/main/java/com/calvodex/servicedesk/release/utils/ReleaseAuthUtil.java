package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** Who may see and act on releases. */
public class ReleaseAuthUtil {

    private static final ReleaseAuthUtil INSTANCE = new ReleaseAuthUtil();

    public static ReleaseAuthUtil getInstance() {
        return INSTANCE;
    }

    /** Limits a query on ReleaseDetails to the user's sites when their site access is restricted. */
    public void applyScopingRulesForSelectQuery(SelectQuery query, Long userId) {
        Criteria sites = ServiceDeskUtil.getInstance().getUserSiteCriteria(Column.getColumn("ReleaseDetails", "SITEID"), userId);
        query.setCriteria(query.getCriteria() == null ? sites : query.getCriteria().and(sites));
    }
}
