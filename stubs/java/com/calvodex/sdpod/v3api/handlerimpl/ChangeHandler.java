/* Stand-in for the v3 API framework: the change handler; the copy operation (/changes/{id}/copy) runs CopyChangeUtil, and the JSON values of a change (udf_fields) are read fresh for each record. */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.servicedesk.changes.util.CopyChangeUtil;

import org.json.JSONObject;

public class ChangeHandler extends EntityHandler {

    @Override
    public APIResult handleconvenienceOperation(APIRequest request, String operation) throws Exception {
        return "copy".equals(operation) ? CopyChangeUtil.getInstance().handleCopyChange(request) : super.handleconvenienceOperation(request, operation);
    }

    @Override
    protected EntityBeanObject toBean(Row row, boolean deep) throws Exception {
        row.getValues().replaceAll((column, value) -> value instanceof JSONObject ? new JSONObject(value.toString()) : value);
        return super.toBean(row, deep);
    }
}
