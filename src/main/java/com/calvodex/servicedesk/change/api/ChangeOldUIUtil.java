/*
 * Records a failed change operation in the ChangeHistory table. It passes the work to CommonUtil
 * under the module "Change", after turning its array arguments into single strings.
 */
package com.calvodex.servicedesk.change.api;

import com.calvodex.servicedesk.common.util.CommonUtil;

/** The change history of the classic pages (ChangeHistory rows). */
public class ChangeOldUIUtil {

    private static final ChangeOldUIUtil INSTANCE = new ChangeOldUIUtil();

    public static ChangeOldUIUtil getInstance() {
        return INSTANCE;
    }

    /** Adds a history row of a failed operation on the change: its messages, description, error types, code, cause and field. */
    public void addHistoryEntryForFailure(Long changeId, String operation, String[] messages, String description, String[] errorTypes, String errorCode,
            String cause, String field) throws Exception {
        // Messages are joined with newlines and error types with commas, so {"a", "b"} becomes
        // "a\nb" and "a,b". A null array makes String.join throw a NullPointerException.
        CommonUtil.getInstance().addHistoryEntryForFailure("Change", changeId, operation, String.join("\n", messages), description, String.join(",", errorTypes),
                errorCode, cause, field);
    }
}
