/* The v3 API handler of requests: a request added is active (ISPARENT) in the thread's helpdesk from its created time, with its WorkOrderStates row in the helpdesk's Open status. */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.EntityHandler;

import org.json.JSONObject;

public class RequestHandler extends EntityHandler {

    @Override
    protected EntityBeanObject add(APIRequest request, JSONObject data) throws Exception {
        // created_time is overwritten with the current time before the add, so a value sent by the
        // client is never kept.
        EntityBeanObject bean = super.add(request, data.put("created_time", System.currentTimeMillis()));
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        // Reads back the row just added, by the id super.add assigned, so ISPARENT and the
        // thread's helpdesk can be set on it.
        DataObject woDO = DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), bean.getId(), QueryConstants.EQUAL));
        woDO.set("WorkOrder", "ISPARENT", true);
        woDO.set("WorkOrder", "HELPDESKID", helpdeskId);
        Row states = new Row("WorkOrderStates");
        states.set("WORKORDERID", bean.getId());
        // Uses the status named Open among the status definitions whose HELPDESKID is the thread's
        // helpdesk, so each helpdesk gets its own Open id.
        states.set("STATUSID", WorkOrderUtil.getInstance().statusDefinition(new Criteria(Column.getColumn("StatusDefinition", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL), false).get("Open"));
        woDO.addRow(states);
        // One update writes both the changed WorkOrder row and the new WorkOrderStates row.
        DataAccessUtil.getInstance().update(woDO);
        return bean;
    }
}
