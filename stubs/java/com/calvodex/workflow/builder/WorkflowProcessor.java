/* Stand-in for the workflow engine: runs the statements of a record's workflow (a WorkflowDefinition row) and hands the record to its module's ModuleWFProcessor (change -> ChangeWFProcessor, release -> ReleaseWFProcessor, by class name) at every step. */
package com.calvodex.workflow.builder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataStore;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A statement is {id, action, stage (internal name), ...}: "status" (status: internal name, or status_id for a module that maps
 * no internal name to a status (release), notify: paths of the users
 * mailed the status notification) moves the record to the stage and status (put back when the module's afterStatusUpdate refuses the move); "approval" (approvers: paths of users,
 * subject, content) replaces the stage's approval levels by one of the approvers, mails the CAB members when the module
 * sends recommendation mails automatically, and makes the workflow wait until every approval of the level is Approved.
 */
public class WorkflowProcessor {

    private static final WorkflowProcessor INSTANCE = new WorkflowProcessor();

    public static WorkflowProcessor getInstance() {
        return INSTANCE;
    }

    /** Runs the workflow the bean's "workflow" names on from where it stopped; the engine's flags are taken and not used. */
    public void exectuteStatements(EntityBeanObject bean, boolean flagA, boolean flagB, boolean flagC) throws Exception {
        JSONObject workflow = bean.optJSONObject("workflow");
        Row definition = workflow == null ? null : DataStore.get("WorkflowDefinition", new Criteria(Column.getColumn("WorkflowDefinition", "WORKFLOWID"),
                workflow.opt("id"), QueryConstants.EQUAL)).getFirstRow("WorkflowDefinition");
        if (definition != null) {
            execute(bean, new JSONArray(definition.getString("STATEMENTS")), true);
        }
    }

    /** Runs the statements; a tracked run goes on after the statement stored for the record and stores each one done. */
    public void execute(EntityBeanObject bean, JSONArray statements, boolean tracked) throws Exception {
        String module = bean.getEntityOrRelationName();
        String name = getClass().getPackageName() + "." + Character.toUpperCase(module.charAt(0)) + module.substring(1) + "WFProcessor";
        ModuleWFProcessor processor = (ModuleWFProcessor) Class.forName(name).getMethod("getInstance").invoke(null);
        Long id = bean.getId();
        HashMap current = tracked ? processor.getCurrentStatementAndApprovalIdFromDB(id, null, null) : null;
        if (current != null && current.get("approval") != null && !approved((Long) current.get("approval"))) {
            return;
        }
        Object done = current == null ? null : current.get("stmt");
        for (int i = 0; i < statements.length(); i++) {
            JSONObject statement = statements.getJSONObject(i);
            if (done != null) {
                done = done.equals(statement.getLong("id")) ? null : done;
                continue;
            }
            Long approval;
            try {
                approval = run(processor, bean, statement);
            } catch (Exception e) {
                SDPAPIException apiError = e instanceof SDPAPIException ? (SDPAPIException) e : null;
                processor.handleHistoryOnFailure(id, e.getMessage(), String.valueOf(apiError == null ? 4000 : apiError.getCode()), statement.optString("action"),
                        apiError == null ? null : String.join(",", apiError.getFields()));
                return;
            }
            if (tracked) {
                processor.updateCurrentStatementAndApprovalId(id, statement.getLong("id"), approval);
            }
            if (approval != null) {
                return;
            }
            bean = (EntityBeanObject) SDPAPIUtil.getJSONObjectForEntity(module, id, EntityOperation.GET, null, null, true, null);
        }
    }

    /** Runs one statement; the id of the approval level it waits for, else null. */
    private Long run(ModuleWFProcessor processor, EntityBeanObject bean, JSONObject statement) throws Exception {
        String module = bean.getEntityOrRelationName();
        Long id = bean.getId();
        Long system = ServiceDeskUtil.getInstance().getSystemUser();
        JSONArray stages = SDPAPIUtil.getJSONArrayForEntity(module + "_stage",
                new JSONObject().put("search_fields", new JSONObject().put("internal_name", statement.getString("stage"))), null, true, false);
        if (stages.isEmpty()) {
            throw new SDPAPIException(4001, "stage");
        }
        Long stageId = stages.getJSONObject(0).getLong("id");
        if ("status".equals(statement.getString("action"))) {
            Long statusId = processor.getStatusIdFromInternalName(statement.getString("status"), stageId);
            statusId = statusId == null && statement.has("status_id") ? statement.getLong("status_id") : statusId;
            JSONObject data = new JSONObject().put("stage", new JSONObject().put("id", stageId)).put("status", new JSONObject().put("id", statusId));
            EntityBeanObject updated = (EntityBeanObject) SDPAPIUtil.getJSONObjectForEntity(module, id, EntityOperation.UPDATE, data, null, true, system);
            try {
                processor.afterStatusUpdate(updated, statusId);
            } catch (Exception e) {
                // The move and its hook are one step: a refused move puts back the record's previous stage and status.
                JSONObject previous = new JSONObject().put("stage", bean.opt("stage") == null ? JSONObject.NULL : bean.get("stage"))
                        .put("status", bean.opt("status") == null ? JSONObject.NULL : bean.get("status"));
                SDPAPIUtil.getJSONObjectForEntity(module, id, EntityOperation.UPDATE, previous, null, true, system);
                throw e;
            }
            if (statement.has("notify")) {
                mail(processor, updated, processor.getDefaultStatusNotificationDetails(statusId), users(processor, updated, statement.getJSONArray("notify")), true);
            }
            return null;
        }
        processor.deleteApprovalLevelsOfAStage(id, stageId);
        JSONArray approvals = new JSONArray();
        for (JSONObject user : users(processor, bean, statement.getJSONArray("approvers"))) {
            approvals.put(new JSONObject().put("approver", new JSONObject().put("id", user.get("id"))).putOpt("email", user.opt("email_id")));
        }
        Entity entity = Entity.getByName(module);
        JSONObject level = SDPAPIUtil.getJSONObjectForEntity(module + "_approval_level", null, EntityOperation.ADD,
                new JSONObject().put("name", statement.getString("stage")).put("stage", new JSONObject().put("id", stageId)).put("approvals", approvals),
                new NavigationInfo(entity, id, entity.getFieldByName("approval_levels"), null), true, system);
        if (processor.sendAutomaticRecoMailOrNot()) {
            JSONObject content = new JSONObject().put("type", "approval").put("subject", statement.getString("subject")).put("content", statement.getString("content"));
            content.put("attachments", processor.getAttachmentsForNotification(bean, "approval"));
            JSONArray cab = processor.getCABMembers(id);
            List<JSONObject> members = new ArrayList<>();
            cab.forEach(member -> members.add((JSONObject) member));
            mail(processor, bean, content, members, false);
        }
        return Long.valueOf(level.get("id").toString());
    }

    private static List<JSONObject> users(ModuleWFProcessor processor, EntityBeanObject bean, JSONArray paths) throws Exception {
        List<JSONObject> users = new ArrayList<>();
        for (int i = 0; i < paths.length(); i++) {
            processor.evaluateXPath(bean, paths.getString(i)).forEach(user -> users.add((JSONObject) user));
        }
        return users;
    }

    private static void mail(ModuleWFProcessor processor, EntityBeanObject bean, JSONObject content, List<JSONObject> recipients, boolean status) throws Exception {
        List<Long> users = new ArrayList<>();
        List<String> emails = new ArrayList<>();
        for (JSONObject user : recipients) {
            users.add(user.getLong("id"));
            if (user.optString("email_id", null) != null) {
                emails.add(user.getString("email_id"));
            }
        }
        if (!emails.isEmpty()) {
            processor.sendMail(bean, content, users, emails, status, status);
        }
    }

    /** Whether every approval of the level is Approved. */
    private static boolean approved(Long levelId) {
        Iterator<Row> approvals = DataStore.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "LEVELID"), levelId, QueryConstants.EQUAL))
                .getRows("ApprovalDetails");
        while (approvals.hasNext()) {
            if (!"Approved".equals(approvals.next().getString("STATUS"))) {
                return false;
            }
        }
        return true;
    }
}
