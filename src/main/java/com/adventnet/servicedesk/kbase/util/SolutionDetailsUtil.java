/*
 * Resolves solution approval status names to their ids in SolutionStatus.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/** The details of solutions kept beside them: their approval statuses (SolutionStatus: STATUSID, STATUSNAME). */
public class SolutionDetailsUtil {

    private static final SolutionDetailsUtil INSTANCE = new SolutionDetailsUtil();

    public static SolutionDetailsUtil getInstance() {
        return INSTANCE;
    }

    /** The id of the solution status of that name (e.g. "Approved"); null when there is none. */
    public Long getSolutionStatusId(String statusName) throws DataAccessException {
        // Passing false makes the name match case-insensitive, so "approved" finds "Approved";
        // when several rows match, the first row returned is used.
        Row status = DataAccessUtil.getInstance().get("SolutionStatus",
                new Criteria(Column.getColumn("SolutionStatus", "STATUSNAME"), statusName, QueryConstants.EQUAL, false)).getFirstRow("SolutionStatus");
        return status == null ? null : status.getLong("STATUSID");
    }
}
