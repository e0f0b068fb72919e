/*
 * Resolves which site's configuration a site follows for one configuration kind, by reading a
 * single SiteConfigSettings row through DataAccessUtil.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Site administration. A site uses its own configuration of a kind (4: support groups) unless a
 * SiteConfigSettings row (SITEID, CONFIGTYPE, REFERSITEID) makes it use another site's; no
 * REFERSITEID there means the configuration of no site.
 */
public class AdminOperationalUtil {

    private static final AdminOperationalUtil INSTANCE = new AdminOperationalUtil();

    public static AdminOperationalUtil getInstance() {
        return INSTANCE;
    }

    /** The site whose configuration of the kind the site uses. */
    public Long getReferedSiteID(Long siteId, int configType) throws DataAccessException {
        // The criteria is built even for a null site, but the table is queried only when siteId is
        // non-null.
        Criteria criteria = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGTYPE"), configType, QueryConstants.EQUAL));
        // Only the first matching row counts, so a second row for the same site and kind is
        // ignored.
        Row row = siteId == null ? null : DataAccessUtil.getInstance().get("SiteConfigSettings", criteria).getFirstRow("SiteConfigSettings");
        // No row means the site uses its own configuration. Example: site 5, kind 4 and a row with
        // REFERSITEID 2 gives 2, while no row gives 5 back, and a null site gives null.
        return row == null ? siteId : row.getLong("REFERSITEID");
    }
}
