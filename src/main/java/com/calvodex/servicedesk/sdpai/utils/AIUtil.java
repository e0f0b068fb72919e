/*
 * Everything here works in the thread's helpdesk, which MDHThreadLocal supplies for the model
 * name, the customized file and the modules. getDataset is the hub: it picks request rows or file
 * rows depending on whether getLabels knows the action, then adds verified predictions.
 * getTrainingDataset counts those rows before any training starts or any job is made. The wizard
 * reads through getDataToDisplay and writes back through processDataFromWizard, which retrains
 * only a module that already has a job. Suggestions are allowed only by request scope, a pending
 * ZIA_Suggestion row and the remind-later LRU cache that updateRemaindLaterCache fills.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DataStore;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.zia.ZiaPlatform;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The AI predictions' settings, data sets, verifications and suggestions. Settings are GlobalConfig
 * rows of the category ZIA. A data set is a CSV file in ZIA/dataset of the server home (a header,
 * then "text,label" a line): approval prediction learns from default-emailapproval.csv and the
 * helpdesk's additions (customized-emailapproval.csv, "-helpdeskid" before ".csv" outside the default
 * helpdesk), reopen prediction from customized-reopen.csv, else default-reopen.csv; both learn too from
 * their verified predictions (an invalid one under the other label). Category and template predictions
 * learn from the requests.
 */
public class AIUtil {

    private static final String APPROVAL = "approvalprediction";
    private static final String REMIND_LATER = "ZIA_REMIND_LATER";
    /**
     * getTrainingDataset refuses fewer rows than this: 19 rows give failure and 20 succeed,
     * because the test is strictly less than.
     */
    private static final long MIN_TRAINING_RECORDS = 20;

    /** The labels {positive, negative} of a prediction learnt from files; null for the others. */
    public static String[] getLabels(String action) {
        // Calling equalsIgnoreCase on the constants means a null action gives null labels instead
        // of throwing.
        return APPROVAL.equalsIgnoreCase(action) ? new String[]{"Approve", "Reject"}
                : "reopenprediction".equalsIgnoreCase(action) ? new String[]{"Reopen", "Retain Closure"} : null;
    }

    /** The name of the thread's helpdesk's model of the action on the AI platform. */
    public static String getModelName(String action) {
        // Example: action "CategoryPrediction" in helpdesk 5 gives "categoryprediction-5"; a null
        // action throws here on toLowerCase.
        return action.toLowerCase() + "-" + MDHThreadLocal.getHelpdesk();
    }

    private static File getDatasetFile(String kind, String action) {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        // Every action other than approval gets the reopen file. Example: customized approval in
        // helpdesk 7, which is not the default helpdesk, gives customized-emailapproval-7.csv.
        // Default files never carry the helpdesk id.
        String name = kind + (APPROVAL.equalsIgnoreCase(action) ? "-emailapproval" : "-reopen")
                + ("customized".equals(kind) && !MDHSettings.getInstance().isDefaultHelpdesk(helpdeskId) ? "-" + helpdeskId : "");
        return new File(ServiceDeskUtil.getInstance().getServerHomeDir(), "ZIA" + File.separator + "dataset" + File.separator + name + ".csv");
    }

    private static List<String[]> read(File file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        // A missing file reads as no rows, so callers need not check for it first.
        List<String> lines = file.exists() ? FileUtils.readLines(file, StandardCharsets.UTF_8) : List.of();
        // Skips the first line as the header; Math.min keeps an empty file from failing with an
        // index past its end.
        for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
            // Splitting at the last comma lets the text hold commas: "a, b,Approve" gives {"a, b",
            // "Approve"}. A line with no comma, or with its only comma at the start, is dropped.
            int comma = line.lastIndexOf(',');
            if (comma > 0) {
                rows.add(new String[]{line.substring(0, comma).trim(), line.substring(comma + 1).trim()});
            }
        }
        return rows;
    }

    /** Approval's default rows and additions, reopen's customized rows else its default ones; the default rows only when asked. */
    private static List<String[]> getFileData(String action, boolean defaultOnly) throws IOException {
        // The default rows are always read first, so approval's list keeps them ahead of its
        // additions.
        List<String[]> rows = read(getDatasetFile("default", action));
        File custom = getDatasetFile("customized", action);
        if (!defaultOnly && APPROVAL.equalsIgnoreCase(action)) {
            rows.addAll(read(custom));
        } else if (!defaultOnly && custom.exists()) {
            // For reopen, a customized file replaces the default rows instead of adding to them;
            // without one the default rows stay.
            rows = read(custom);
        }
        return rows;
    }

    /** The rows {text, label} the action's prediction learns from; the initial training takes the default data set only. */
    public static List<String[]> getDataset(String action, boolean initialTraining) throws Exception {
        String[] labels = getLabels(action);
        // Request-learnt actions always read the requests, whether initial or not. On initial
        // training, file-learnt actions read only the default file and skip verifications.
        if (labels == null || initialTraining) {
            return labels == null ? getRequestRows(action) : getFileData(action, true);
        }
        List<String[]> rows = getFileData(action, false);
        String table = APPROVAL.equalsIgnoreCase(action) ? "ZIA_ApprovalPrediction" : "ZIA_ReopenPrediction";
        // Only predictions someone verified (VERIFIEDBY not null) are added to the file rows.
        DataObject verified = ResourcesUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "VERIFIEDBY"), null, QueryConstants.NOT_EQUAL));
        for (Iterator<Row> it = verified.getRows(table); it.hasNext();) {
            Row row = it.next();
            String prediction = row.getString("PREDICTION");
            // Only an explicit false counts as invalid; a null ISVALID keeps the prediction as the
            // label.
            boolean invalid = Boolean.FALSE.equals(row.get("ISVALID"));
            // An invalid prediction moves to the other label: for approval, an invalid "Approve"
            // is learnt as "Reject" and an invalid "Reject" as "Approve".
            rows.add(new String[]{row.getString("MAILCONTENT"), !invalid ? prediction : labels[0].equalsIgnoreCase(prediction) ? labels[1] : labels[0]});
        }
        return rows;
    }

    /** Title and description of each request with a category (categoryprediction) or a template (else), labelled with its id. */
    private static List<String[]> getRequestRows(String action) {
        Column label = "categoryprediction".equalsIgnoreCase(action) ? Column.getColumn("WorkOrderStates", "CATEGORYID") : Column.getColumn("WorkOrder", "TEMPLATEID");
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        // The left join keeps work orders that have no state row. For category, the criteria below
        // then drops them, because their CATEGORYID is null.
        query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, QueryConstants.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "DESCRIPTION"));
        query.addSelectColumn(label);
        query.setCriteria(new Criteria(label, null, QueryConstants.NOT_EQUAL));
        CVTableModelImpl model = DataStore.getTableModel(query);
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < model.getRowCount(); i++) {
            // The text is the title, a space, then the description, with a null description
            // becoming empty; the label is the id as a string, such as "12".
            rows.add(new String[]{model.getValueAt(i, 0) + " " + Objects.toString(model.getValueAt(i, 1), ""), String.valueOf(model.getValueAt(i, 2))});
        }
        return rows;
    }

    /**
     * Whether the requests are enough to learn the module's prediction from: {status: failure,
     * minLimit} when not; else {status: success, count}, the module's job made when it has none, and
     * the prediction trained at once when asked (else the caller schedules the job).
     */
    public static JSONObject getTrainingDataset(TrainingParameter params, boolean trainNow) throws Exception {
        // Always counts the full data set (initialTraining false), so verifications count toward
        // the minimum.
        int count = getDataset(params.getActionName(), false).size();
        if (count < MIN_TRAINING_RECORDS) {
            return new JSONObject().put("status", "failure").put("minLimit", MIN_TRAINING_RECORDS);
        }
        if (trainNow) {
            // Sets the operation to create on the caller's own parameter object, replacing
            // whatever operation it held.
            ZiaOperationHandler.getInstance().trainData(params.setOperation("create"));
        } else if (getTrainingJobID(params.getAimodule().getId()) == null) {
            ZiaOperationHandler.getInstance().saveJob(null, params.getAimodule().getId(), "scheduled", null, null);
        }
        return new JSONObject().put("status", "success").put("count", count);
    }

    /** The id of the module's training job; null when it has none. */
    public static Long getTrainingJobID(Long moduleId) throws Exception {
        Row job = ResourcesUtil.getInstance().get("ZIA_TrainingJob", new Criteria(Column.getColumn("ZIA_TrainingJob", "MODULEID"), moduleId, QueryConstants.EQUAL))
                .getFirstRow("ZIA_TrainingJob");
        return job == null ? null : job.getLong("JOBID");
    }

    /** Whether the thread's helpdesk has its AI predictions (AI_Module rows). */
    public static boolean isAIConfigurationsInitialized() throws Exception {
        return !ResourcesUtil.getInstance().get("AI_Module", AIModuleDAO.getInstance().getHelpdeskCriteria()).isEmpty();
    }

    /** Whether the action's prediction was never enabled: it has no training job. */
    public static Boolean isZiaActionNotYetEnabled(String action) throws Exception {
        AIModule module = AIModuleDAO.getInstance().getModuleForAction(action);
        return module == null || getTrainingJobID(module.getId()) == null;
    }

    /** Whether the AI platform holds no trained model of the action's prediction. */
    public static Boolean isBackupModelNotAvailable(String action) {
        return !ZiaPlatform.hasModel(getModelName(action));
    }

    public static String getAIProperty(String name) {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(name, "ZIA");
    }

    /** Sets the AI setting; null removes it. */
    public static void setAIProperty(String name, String value) throws Exception {
        GlobalConfigUtil.getInstance().setGlobalConfigValue(name, "ZIA", value);
    }

    /** Records whether the action's data is balanced ("true"/"false"); "delete" forgets it. */
    public static void setDataBalancedStatus(String status, String action) throws Exception {
        // Any action but approval writes BALANCED_REOPEN; "delete" becomes null, so the setting is
        // removed.
        setAIProperty(APPROVAL.equalsIgnoreCase(action) ? "BALANCED_APPROVAL" : "BALANCED_REOPEN", "delete".equals(status) ? null : status);
    }

    /** Balanced: neither label has more than twice the other's rows. */
    public static Boolean isBalancedData(JSONObject positive, JSONObject negative) {
        // Example: 10 and 20 rows are balanced (20 <= 20), but 10 and 21 are not. One empty side
        // against a non-empty one is unbalanced, while two empty sides are balanced.
        return Math.max(positive.length(), negative.length()) <= 2 * Math.min(positive.length(), negative.length());
    }

    /** Approval predictions no longer acknowledge the approvals they read from mails. */
    public static void disableApprovalAcknowledgementNotification() throws Exception {
        setAIProperty("APPROVAL_ACKNOWLEDGEMENT_NOTIFICATION", "false");
    }

    /**
     * The data the wizard shows: positiveData and negativeData (the texts of each label, approval's
     * default rows first), and positiveCount and negativeCount (how many of them are default rows,
     * which the wizard sends back and which are not saved).
     */
    public static JSONObject getDataToDisplay(String action) throws Exception {
        String[] labels = getLabels(action);
        // Only approval counts its default rows apart. For reopen both counts are zero, even when
        // its default file is what is shown.
        List<String[]> fixed = APPROVAL.equalsIgnoreCase(action) ? getFileData(action, true) : List.of();
        List<String[]> rows = getFileData(action, false);
        JSONObject data = new JSONObject();
        for (int i = 0; i < 2; i++) {
            String label = labels[i];
            String kind = i == 0 ? "positive" : "negative";
            // Rows match a label ignoring case; a row with any other label appears in neither
            // array.
            data.put(kind + "Data", new JSONArray(rows.stream().filter(row -> row[1].equalsIgnoreCase(label)).map(row -> row[0]).toArray()));
            data.put(kind + "Count", fixed.stream().filter(row -> row[1].equalsIgnoreCase(label)).count());
        }
        return data;
    }

    /**
     * Saves the wizard's rows ({positive, negative: text to value, action}) as the helpdesk's
     * customized data set and trains the prediction again; false when they are the saved ones.
     */
    public static Boolean processDataFromWizard(JSONObject newData) throws Exception {
        String action = newData.getString("action");
        String[] labels = getLabels(action);
        // A TreeSet drops duplicate text-label lines and sorts them, so the file written and the
        // comparison below do not depend on input order.
        Set<String> lines = new TreeSet<>();
        for (int i = 0; i < 2; i++) {
            for (String text : newData.getJSONObject(i == 0 ? "positive" : "negative").keySet()) {
                // Texts are trimmed so they compare equal to rows read back, which read also
                // trims; the values inside the positive and negative objects are not used.
                lines.add(text.trim() + "," + labels[i]);
            }
        }
        File custom = getDatasetFile("customized", action);
        Set<String> saved = new TreeSet<>();
        // Rows are rebuilt from the file in the same text,label form as lines, so an unchanged
        // wizard gives equal sets.
        read(custom).forEach(row -> saved.add(row[0] + "," + row[1]));
        // Because of the existence check, an empty wizard still writes a file when none exists,
        // since a missing file reads as an empty set.
        if (custom.exists() && saved.equals(lines)) {
            return false;
        }
        // The header goes first because read skips the first line of every file.
        List<String> content = new ArrayList<>(List.of("content,label"));
        content.addAll(lines);
        FileUtils.writeLines(custom, "UTF-8", content);
        AIModule module = AIModuleDAO.getInstance().getModuleForAction(action);
        // Only a prediction that already has a training job is retrained here; otherwise the file
        // is just saved.
        if (module != null && getTrainingJobID(module.getId()) != null) {
            ZiaOperationHandler.getInstance().trainData(new TrainingParameter().setAimodule(module).setOperation("update").setUserID(ServiceDeskUtil.getInstance().getUserId()));
        }
        return true;
    }

    private static void addRow(String table, JSONObject values) throws Exception {
        Row row = new Row(table);
        // The caller's keys are set as column names. USERID and CREATEDTIME are set after them, so
        // they replace any values the caller gave.
        values.keySet().forEach(key -> row.set(key, values.get(key)));
        row.set("USERID", ServiceDeskUtil.getInstance().getUserId());
        row.set("CREATEDTIME", System.currentTimeMillis());
        DataObject data = new DataObject();
        data.addRow(row);
        ResourcesUtil.getInstance().add(data);
    }

    /** Records a verification (module, entityid, mailcontent, prediction, verifiedas, operation) in ZIA_VerificationHistory, with its user and time. */
    public static void updateVerificationHistory(JSONObject history) throws Exception {
        addRow("ZIA_VerificationHistory", history);
    }

    /** Leaves a notification of the type for the thread's technician (ZIA_Notification), for the web client to show. */
    public static void sendNotificationToLoggedInTech(JSONObject message, String type) throws Exception {
        addRow("ZIA_Notification", new JSONObject().put("TYPE", type).put("MESSAGE", message.toString()));
    }

    private static Criteria getSuggestionCriteria(Long woId, String action, String suggestion) {
        Criteria criteria = new Criteria(Column.getColumn("ZIA_Suggestion", "WORKORDERID"), woId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ZIA_Suggestion", "ACTION"), action, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("ZIA_Suggestion", "STATUS"), "pending", QueryConstants.EQUAL));
        // Without a suggestion value, every pending suggestion of the action on the request
        // matches.
        return suggestion == null ? criteria : criteria.and(new Criteria(Column.getColumn("ZIA_Suggestion", "SUGGESTION"), suggestion, QueryConstants.EQUAL));
    }

    /**
     * Whether the thread's user may act on the suggestion ({woID, action, rejectedTempID: the
     * suggested template}): the request is in the user's scope, the suggestion is pending and the
     * user did not ask to be reminded of it later.
     */
    public static boolean canPerformZiaSuggestion(JSONObject suggestion) throws Exception {
        Long woId = suggestion.getLong("woID");
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
        // Scoping limits the query to requests the user may see, so an out-of-scope request gives
        // no row and the result is false.
        WorkOrderUtil.getInstance().applyRequestScoping(query, userId);
        Set<?> remindLater = (Set<?>) CacheUtil.getFromLRUCache(REMIND_LATER, woId);
        return !ResourcesUtil.getInstance().get(query).isEmpty() && (remindLater == null || !remindLater.contains(userId))
                && !ResourcesUtil.getInstance().get("ZIA_Suggestion", getSuggestionCriteria(woId, suggestion.optString("action"), suggestion.optString("rejectedTempID", null))).isEmpty();
    }

    /** The request's pending suggestion of the action (of that template, when given) is discarded by the thread's user. */
    public static void discardAISuggestion(Long woId, String action, String tempId) throws Exception {
        DataObject suggestions = ResourcesUtil.getInstance().get("ZIA_Suggestion", getSuggestionCriteria(woId, action, tempId));
        // Every pending row that matches is marked, so without a template all of the action's
        // pending suggestions on the request are discarded.
        suggestions.set("ZIA_Suggestion", "STATUS", "discarded");
        suggestions.set("ZIA_Suggestion", "DISCARDEDBY", ServiceDeskUtil.getInstance().getUserId());
        ResourcesUtil.getInstance().update(suggestions);
    }

    /** The user is not shown the request's suggestions again while the remind-later cache holds them. */
    @SuppressWarnings("unchecked")
    public static synchronized void updateRemaindLaterCache(Long woId, Long userId) {
        // synchronized stops two users of the same request from both reading null and each storing
        // a set without the other's id; it only orders callers of this method.
        Set<Long> users = (Set<Long>) CacheUtil.getFromLRUCache(REMIND_LATER, woId);
        users = users == null ? new HashSet<>() : users;
        users.add(userId);
        // The set is put back even when it was already cached, because a newly made set exists
        // only here until it is added.
        CacheUtil.addToLRUCache(REMIND_LATER, woId, users, null);
    }
}
