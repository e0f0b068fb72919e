package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Release helpers. */
public class ReleaseUtil {

    private static final Logger LOGGER = Logger.getLogger(ReleaseUtil.class.getName());
    private static final ReleaseUtil INSTANCE = new ReleaseUtil();

    public static ReleaseUtil getInstance() {
        return INSTANCE;
    }

    /** Deletes, through the release API as the system user, the releases that have lain in trash (DELETEDTIME) for 30 days or more. */
    public void cleanTrashedReleases() {
        try {
            Criteria trashCriteria = new Criteria(Column.getColumn("ReleaseDetails", "DELETEDTIME"), DateTime.getMillisBeforeDays(30), QueryConstants.LESS_EQUAL);
            List<Long> releaseIds = new ArrayList<>();
            for (Iterator<Row> rows = DataAccessUtil.getInstance().get("ReleaseDetails", trashCriteria).getRows("ReleaseDetails"); rows.hasNext();) {
                releaseIds.add(rows.next().getLong("RELEASEID"));
            }
            if (!releaseIds.isEmpty()) {
                SDPAPIUtil.invokeBulkDelete("release", releaseIds.toArray(new Long[0]), null, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, null, false);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cleaning trashed releases failed", ex);
        }
    }
}
