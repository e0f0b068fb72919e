/*
 * Defines the per-module callbacks the workflow engine uses while it runs a module's workflow,
 * from status changes and failure history to the tracking of the current statement and approval
 * and to notification mail. Implementations supply the abstract methods; the two default methods
 * need overriding only where a module behaves differently.
 */
package com.calvodex.workflow.builder;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.XPathEvaluator;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The hooks a module (change, release) gives the workflow engine: the engine hands the module's
 * bean to them while it runs the statements of the module's workflow.
 */
public interface ModuleWFProcessor {

    void afterStatusUpdate(EntityBeanObject bean, Long statusOfNextStage) throws Exception;

    void handleHistoryOnFailure(Long entityId, String message, String errorCode, String cause, String field) throws Exception;

    /** {"stmt", "approval"} where the entity's workflow stopped; null (and tracking starts) when it has not run yet. */
    HashMap getCurrentStatementAndApprovalIdFromDB(Long entityId, Long statementId, Long approvalId) throws Exception;

    void updateCurrentStatementAndApprovalId(Long entityId, Long statementId, Long approvalId) throws Exception;

    Long getStatusIdFromInternalName(String statusInternalName, Long stageId) throws Exception;

    JSONObject getDefaultStatusNotificationDetails(Long statusId) throws Exception;

    void sendMail(EntityBeanObject bean, JSONObject notificationContent, List<Long> users, List<String> emails, boolean isStatusNotification,
            boolean isWfTriggeredStatusNotification) throws Exception;

    JSONArray getCABMembers(Long entityId) throws Exception;

    void deleteApprovalLevelsOfAStage(Long entityId, Long stageId) throws Exception;

    boolean sendAutomaticRecoMailOrNot() throws Exception;

    /** The values at the dotted path of the bean (change.roles.user). */
    default JSONArray evaluateXPath(EntityBeanObject moduleBean, String xpath) throws Exception {
        // Delegates to XPathEvaluator with the bean as the root of the path, so every module
        // shares one path syntax unless it overrides this.
        return XPathEvaluator.evaluate(moduleBean, xpath);
    }

    /** The attachments (ids) to send with a notification of the type; null for none. */
    default JSONArray getAttachmentsForNotification(EntityBeanObject moduleBean, String notificationType) throws Exception {
        // Returning null means no attachments, so only modules that send attachments need to
        // override this.
        return null;
    }
}
