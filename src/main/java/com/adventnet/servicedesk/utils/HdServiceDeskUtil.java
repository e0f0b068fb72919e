package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DataStore;
import com.adventnet.servicedesk.util.CacheUtil;

import java.util.Collections;

/** The help desk's own questions on top of those of ServiceDeskUtil. */
public class HdServiceDeskUtil extends ServiceDeskUtil {

    private static final HdServiceDeskUtil INSTANCE = new HdServiceDeskUtil();

    public static HdServiceDeskUtil getInstance() {
        return INSTANCE;
    }

    /** Every request status (StatusDefinition: STATUSID, STATUSNAME, ISPENDING, COLOR), cached until the table is written. */
    public DataObject getStatusDefinitionDO() {
        DataObject statuses = (DataObject) CacheUtil.getFromCache("STATUSDEFINITION_DO");
        if (statuses == null) {
            statuses = DataStore.get("StatusDefinition", null);
            CacheUtil.addToCache("STATUSDEFINITION_DO", statuses, Collections.singletonList("StatusDefinition"));
        }
        return statuses;
    }

    /** Whether the request status is pending (not completed); false for an unknown status. */
    public boolean getIsPending(Long statusId) {
        return Boolean.TRUE.equals(statusValue(statusId, "ISPENDING"));
    }

    /** Whether the request status stops the SLA clock (on hold); false for an unknown status. */
    public boolean getStatusStopClock(Long statusId) {
        return Boolean.TRUE.equals(statusValue(statusId, "STATUSSTOPCLOCK"));
    }

    private Object statusValue(Long statusId, String column) {
        return getStatusDefinitionDO().getValue("StatusDefinition", column,
                new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, QueryConstants.EQUAL));
    }

    /** The id of the request status of that name (any case); null when there is none. */
    public Long getStatusID(String statusName) {
        Object id = getStatusDefinitionDO().getValue("StatusDefinition", "STATUSID",
                new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), statusName, QueryConstants.EQUAL, false));
        return (Long) id;
    }
}
