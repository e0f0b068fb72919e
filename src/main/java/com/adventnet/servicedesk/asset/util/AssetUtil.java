/*
 * Looks up asset workstations and decides whether a user may see one. getWorkstationId matches by
 * name and optionally by domain, and the caller chooses case sensitivity. isUserAllowed reads the
 * workstation's SITEID and checks it against the user's Assets sites; for a workstation with no
 * site, it checks the user's role instead.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** The workstations of the asset module (Workstation: WORKSTATIONID, WORKSTATIONNAME, DOMAIN, SITEID). */
public class AssetUtil {

    private static final AssetUtil INSTANCE = new AssetUtil();

    public static AssetUtil getInstance() {
        return INSTANCE;
    }

    /** The id of the workstation of the name (and of the domain, when one is given); null when there is none. */
    public Long getWorkstationId(String workstationName, String domainName, boolean caseSensitive) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Workstation", "WORKSTATIONNAME"), workstationName, QueryConstants.EQUAL, caseSensitive);
        // A null domain drops the domain condition, so a name that several domains share yields
        // whichever matching row comes first.
        if (domainName != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Workstation", "DOMAIN"), domainName, QueryConstants.EQUAL, caseSensitive));
        }
        Row row = DataAccessUtil.getInstance().get("Workstation", criteria).getFirstRow("Workstation");
        return row == null ? null : row.getLong("WORKSTATIONID");
    }

    /** Whether the user may see the workstation: its site is one of the user's, or it has none and the user may see resources not in any site. */
    public boolean isUserAllowed(Long userId, Long workstationId) throws Exception {
        // An unknown workstation id yields false rather than an exception.
        Row row = DataAccessUtil.getInstance().getRow("Workstation", "WORKSTATIONID", workstationId);
        Long siteId = row == null ? null : row.getLong("SITEID");
        // Site access is tested against the keys of the user's site map for the Assets module;
        // e.g. SITEID 5 is allowed only when that map has key 5.
        return row != null && (siteId == null ? ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site", userId)
                : ServiceDeskUtil.getInstance().getUserSites(userId, "Assets").containsKey(siteId));
    }
}
