package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import org.json.JSONObject;

/**
 * The integration services (IntegrationService: SERVICEID, SERVICENAME, CONFIGURATION), each holding
 * its configuration as a JSON text.
 */
public class IntegrationUtil {

    private static final IntegrationUtil INSTANCE = new IntegrationUtil();

    public static IntegrationUtil getInstance() {
        return INSTANCE;
    }

    private static Row getRow(String table, String idColumn, Long id) throws Exception {
        return DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, idColumn), id, QueryConstants.EQUAL)).getFirstRow(table);
    }

    /** The service an action belongs to (IntegrationServiceAction: ACTIONID, SERVICEID, NAME); null for an unknown action. */
    public Long getServiceID(Long actionId) throws Exception {
        Row row = getRow("IntegrationServiceAction", "ACTIONID", actionId);
        return row == null ? null : row.getLong("SERVICEID");
    }

    /** The SERVICENAME of the service; null for an unknown service. */
    public String getIntegrationServiceName(Long serviceId) throws Exception {
        Row row = getRow("IntegrationService", "SERVICEID", serviceId);
        return row == null ? null : row.getString("SERVICENAME");
    }

    private DataObject getService(String serviceName) throws Exception {
        return DataAccessUtil.getInstance().get("IntegrationService",
                new Criteria(Column.getColumn("IntegrationService", "SERVICENAME"), serviceName, QueryConstants.EQUAL, false));
    }

    /** The service's configuration; null when the service is not configured (no row or an empty configuration). */
    public JSONObject getIntegrationServiceConfiguration(String serviceName) throws Exception {
        Row row = getService(serviceName).getFirstRow("IntegrationService");
        String config = row == null ? null : row.getString("CONFIGURATION");
        JSONObject configObj = config == null ? null : new JSONObject(config);
        return configObj == null || configObj.isEmpty() ? null : configObj;
    }

    /** Stores the configuration of the service, adding the service when it has no row yet. */
    public void updateIntegrationServiceConfiguration(JSONObject configObj, String serviceName) throws Exception {
        DataObject service = getService(serviceName);
        Row row = service.getFirstRow("IntegrationService");
        if (row == null) {
            row = new Row("IntegrationService");
            row.set("SERVICENAME", serviceName);
            service.addRow(row);
        }
        row.set("CONFIGURATION", configObj.toString());
        DataAccessUtil.getInstance().update(service);
    }
}
