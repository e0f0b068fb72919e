/*
 * Reads knowledge-base solution data. checkRequesterCanAccessSolution reads the global
 * REQUESTERACCESS setting, which defaults to true. getSolutionDetails loads a Solution with its
 * SolutionInfo in one inner-joined query. It then copies the ids, status, last modifier and the
 * public and user-group flags into a SolutionForm.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/** Knowledge-base solutions: a solution (Solution joined with SolutionInfo) and the requesters' access setting. */
public class SolutionUtil {

    private static final SolutionUtil INSTANCE = new SolutionUtil();

    public static SolutionUtil getInstance() {
        return INSTANCE;
    }

    /** Whether requesters may see solutions at all: the setting REQUESTERACCESS of SOLUTIONS, on unless "false". */
    public boolean checkRequesterCanAccessSolution() {
        // Any value other than "false" in some case, including a misspelt one, leaves access on;
        // e.g. "FALSE" turns it off, but "no" does not.
        return !"false".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("REQUESTERACCESS", "SOLUTIONS", "true"));
    }

    /** The form of the solution; null when there is no such solution. */
    public SolutionForm getSolutionDetails(Long solutionID) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Solution"));
        // With the inner join, a solution that has no SolutionInfo row is not found at all, and
        // the method then returns null.
        query.addJoin(new Join("Solution", "SolutionInfo", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"}, QueryConstants.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Solution", "*"));
        query.addSelectColumn(Column.getColumn("SolutionInfo", "*"));
        query.setCriteria(new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionID, QueryConstants.EQUAL));
        DataObject solution = DataAccessUtil.getInstance().get(query);
        Row row = solution.getFirstRow("Solution");
        Row info = solution.getFirstRow("SolutionInfo");
        if (row == null || info == null) {
            return null;
        }
        SolutionForm form = new SolutionForm();
        form.setSolutionID(row.getLong("SOLUTIONID"));
        form.setApprovalStatusID(row.getLong("STATUSID"));
        form.setLastModifiedBy(row.getLong("LASTMODIFIEDBY"));
        // Boolean.TRUE.equals reads a null or non-Boolean value as false, so an unset ISPUBLIC or
        // HAS_USER_GROUP does not fail on unboxing.
        form.setIsPublic(Boolean.TRUE.equals(info.get("ISPUBLIC")));
        form.setHasSolutionHaveUG(Boolean.TRUE.equals(info.get("HAS_USER_GROUP")));
        return form;
    }
}
