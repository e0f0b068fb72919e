/*
 * Removes the attachments of chosen error log entries with a single delete driven by a subquery.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/** The error log (ErrorLog: ERRORLOGID, TYPE, OCCURREDTIME) and its attachments (ErrorLogAttachment: ATTACHMENTID, ERRORLOGID). */
public class ErrorLogUtil {

    private static final ErrorLogUtil INSTANCE = new ErrorLogUtil();

    public static ErrorLogUtil getInstance() {
        return INSTANCE;
    }

    /** Deletes the attachments of the ErrorLog rows that match the criteria. */
    public int deleteErrorLogAttachments(Criteria errorLogCriteria) throws Exception {
        SelectQuery errorLogIds = new SelectQueryImpl(Table.getTable("ErrorLog"));
        errorLogIds.addSelectColumn(Column.getColumn("ErrorLog", "ERRORLOGID"));
        errorLogIds.setCriteria(errorLogCriteria);
        // One delete with ERRORLOGID IN (select ERRORLOGID from ErrorLog where the criteria
        // holds), so no ids are loaded into memory. The ErrorLog rows themselves stay, and the
        // count of deleted attachment rows is returned.
        return DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ErrorLogAttachment", "ERRORLOGID"), new DerivedColumn("ERRORLOGID", errorLogIds), QueryConstants.IN));
    }
}
