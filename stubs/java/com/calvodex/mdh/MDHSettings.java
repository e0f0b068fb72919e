/* Stand-in for the multi-helpdesk layer's settings: the helpdesks (portals) of the HelpDesk table (HELPDESKID, NAME, ISDEFAULT, RETIRED, IDRANGESTART/IDRANGEEND: the ids of the entities it owns) and their technicians and owners (PortalTechnicians: HELPDESKID, USERID, ISOWNER). Every helpdesk's rows live in the same tables of the one in-memory store. Licence questions go to the licence stand-in. */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DataStore;
import com.adventnet.persistence.Row;
import com.calvodex.license.LicenseAPI;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class MDHSettings {

    private static final MDHSettings INSTANCE = new MDHSettings();

    public static MDHSettings getInstance() {
        return INSTANCE;
    }

    private static boolean flag(Row row, String column) {
        return row != null && Boolean.parseBoolean(String.valueOf(row.get(column)));
    }

    /** Every helpdesk's HelpDesk row by id. */
    public Map<Long, Row> getHelpdeskDetails() {
        Map<Long, Row> details = new TreeMap<>();
        for (Iterator<Row> it = DataStore.get("HelpDesk", null).getRows("HelpDesk"); it.hasNext();) {
            Row row = it.next();
            details.put(row.getLong("HELPDESKID"), row);
        }
        return details;
    }

    public Map<Long, String> getAllHelpdeskNames() {
        Map<Long, String> names = new LinkedHashMap<>();
        getHelpdeskDetails().forEach((id, row) -> names.put(id, row.getString("NAME")));
        return names;
    }

    /** The helpdesk marked ISDEFAULT, else the first one. */
    public Long getDefaultHelpdeskId() {
        Map<Long, Row> details = getHelpdeskDetails();
        for (Map.Entry<Long, Row> entry : details.entrySet()) {
            if (flag(entry.getValue(), "ISDEFAULT")) {
                return entry.getKey();
            }
        }
        return details.isEmpty() ? null : details.keySet().iterator().next();
    }

    public boolean isDefaultHelpdesk(Long helpdeskId) {
        return helpdeskId != null && helpdeskId.equals(getDefaultHelpdeskId());
    }

    /** The helpdesk whose id range holds the entity's id; the default helpdesk when none does. */
    public Long getHelpdeskId(Long entityId) {
        for (Row row : getHelpdeskDetails().values()) {
            Long start = row.getLong("IDRANGESTART");
            Long end = row.getLong("IDRANGEEND");
            if (entityId != null && start != null && end != null && entityId >= start && entityId <= end) {
                return row.getLong("HELPDESKID");
            }
        }
        return getDefaultHelpdeskId();
    }

    public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskId) {
        Row row = getHelpdeskDetails().get(helpdeskId);
        return row == null || flag(row, "RETIRED") || LicenseAPI.isHelpdeskLicenseExpired(helpdeskId);
    }

    /** The helpdesks in use (neither retired nor with an expired licence) by id, with their names. */
    public Map<Long, String> getProductionPortals() {
        Map<Long, String> portals = getAllHelpdeskNames();
        portals.keySet().removeIf(this::isRetiredOrLicenseExpiredHelpdesk);
        return portals;
    }

    /** The helpdesks in use where the user is a technician (PortalTechnicians). */
    public Map<Long, String> getAccessiblePortals(Long userId) {
        Map<Long, String> portals = getProductionPortals();
        DataObject userPortals = DataStore.get("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "USERID"), userId, QueryConstants.EQUAL));
        portals.keySet().removeIf(id -> userPortals.getRow("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "HELPDESKID"), id, QueryConstants.EQUAL)) == null);
        return portals;
    }

    /** The name of a helpdesk's own table: the one store keeps every helpdesk in the same table. */
    public String getDynamicTableName(String tableName) {
        return tableName;
    }

    /** Runs the query over the rows of every helpdesk. */
    public DataObject getAllHelpdeskData(SelectQuery query) throws DataAccessException {
        return DataStore.get(query);
    }

    /** Limits a query on users (its base table's USER_ID) to the technicians of the thread's helpdesk. */
    public void updateHelpdeskCriteria(SelectQuery query) {
        SelectQuery portalUsers = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
        portalUsers.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
        portalUsers.setCriteria(new Criteria(Column.getColumn("PortalTechnicians", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
        Criteria criteria = new Criteria(Column.getColumn(query.getBaseTable().getTableAlias(), "USER_ID"),
                new DerivedColumn("USERID", portalUsers), QueryConstants.IN);
        query.setCriteria(query.getCriteria() == null ? criteria : query.getCriteria().and(criteria));
    }

    public CustomList<Long> getHelpdeskOwnerIds(Long helpdeskId) {
        CustomList<Long> owners = new CustomList<>();
        Criteria criteria = new Criteria(Column.getColumn("PortalTechnicians", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);
        for (Iterator<Row> it = DataStore.get("PortalTechnicians", criteria).getRows("PortalTechnicians"); it.hasNext();) {
            Row row = it.next();
            if (flag(row, "ISOWNER")) {
                owners.add(row.getLong("USERID"));
            }
        }
        return owners;
    }
}
