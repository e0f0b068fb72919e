package com.calvodex.servicedesk.change.api;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** The change history of the classic pages (ChangeHistory rows). */
public class ChangeOldUIUtil {

    private static final ChangeOldUIUtil INSTANCE = new ChangeOldUIUtil();

    public static ChangeOldUIUtil getInstance() {
        return INSTANCE;
    }

    /** Adds a history row of a failed operation on the change: its messages, description, error types, code, cause and field. */
    public void addHistoryEntryForFailure(Long changeId, String operation, String[] messages, String description, String[] errorTypes, String errorCode,
            String cause, String field) throws Exception {
        Row row = new Row("ChangeHistory");
        row.set("CHANGEID", changeId);
        row.set("OPERATION", operation);
        row.set("MESSAGE", String.join("\n", messages));
        row.set("DESCRIPTION", description);
        row.set("ERRORTYPE", String.join(",", errorTypes));
        row.set("ERRORCODE", errorCode);
        row.set("CAUSE", cause);
        row.set("FIELD", field);
        row.set("OPERATORID", ServiceDeskUtil.getInstance().getUserId());
        row.set("OPERATIONTIME", System.currentTimeMillis());
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        dataObject.addRow(row);
        DataAccessUtil.getInstance().add(dataObject);
    }
}
