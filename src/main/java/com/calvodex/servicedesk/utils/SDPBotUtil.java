package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;

import java.util.Iterator;

/**
 * The service desk bot. Its messages to a user are the user's SDPBotNotification rows (USERID,
 * MODULE, ENTITYID, NOTIFYTYPE, CREATEDTIME), which its chat window shows.
 */
public class SDPBotUtil {

    private static final SDPBotUtil INSTANCE = new SDPBotUtil();

    public static SDPBotUtil getInstance() {
        return INSTANCE;
    }

    /** Tells each technician of the support group about the module's record. */
    public void notifySupportGroup(String module, Long entityId, String notifyType, Long groupId) throws Exception {
        DataObject messages = new DataObject();
        Iterator<Row> technicians = HdServiceDeskUtil.getInstance().getQueueTechnicianCache().getRows("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), groupId, QueryConstants.EQUAL));
        while (technicians.hasNext()) {
            Row message = new Row("SDPBotNotification");
            message.set("USERID", technicians.next().get("TECHNICIANID"));
            message.set("MODULE", module);
            message.set("ENTITYID", entityId);
            message.set("NOTIFYTYPE", notifyType);
            message.set("CREATEDTIME", System.currentTimeMillis());
            messages.addRow(message);
        }
        DataAccessUtil.getInstance().add(messages);
    }
}
