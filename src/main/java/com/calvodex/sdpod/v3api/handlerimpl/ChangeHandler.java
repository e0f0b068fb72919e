/* The change handler of the v3 API: the copy operation (/changes/{id}/copy) runs CopyChangeUtil. */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.servicedesk.changes.util.CopyChangeUtil;

public class ChangeHandler extends EntityHandler {

    @Override
    public APIResult handleconvenienceOperation(APIRequest request, String operation) throws Exception {
        return "copy".equals(operation) ? CopyChangeUtil.getInstance().handleCopyChange(request) : super.handleconvenienceOperation(request, operation);
    }
}
