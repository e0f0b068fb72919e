/*
 * Creates a new change from an existing one through the v3 API layer: handleCopyChange reads the
 * old change, keeps only the fields its template lists, and adds the copy as the system user, with
 * the old change's downtimes queued as sub-requests of that same add request. Attachments are
 * taken out of the add input and given fresh keys that map to the old file paths. They are
 * attached again from those paths once the new change and its modules have ids. After a successful
 * add it copies non-deleted approval levels, but only when the copy has no workflow, and then the
 * tasks with their attachments. Exceptions thrown anywhere in this flow become failure messages on
 * the returned result instead of propagating.
 */
package com.calvodex.servicedesk.changes.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.change.form.ChangeForm;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CopyChangeUtil {

    /**
     * Lazily created single instance that getInstance returns.
     */
    private static CopyChangeUtil copychgUtil = null;

    /**
     * Set once in the static block; if that call throws, the error is logged and this stays null.
     * copyDowntimeAsSubRequests reads it to find the Planning stage.
     */
    private static ChangeAdminODAPIUtil chgAdminODUtil = null;

    private static final Logger LOGGER = Logger.getLogger(CopyChangeUtil.class.getName());

    static {
        try {
            chgAdminODUtil = ChangeAdminODAPIUtil.getInstance();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error getting instance of utils" + ex.getMessage());
        }
    }

    private CopyChangeUtil() {

    }

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static CopyChangeUtil getInstance() {
        if (copychgUtil == null) {
            copychgUtil = new CopyChangeUtil();
        }
        return copychgUtil;
    }

    /**
     * Copies the change named by apiRequest.entityId, using apiRequest.entity as the change
     * entity, and returns the add result. Attachments, approvals and tasks are copied only when
     * the add reports SUCCESS.
     */
    public APIResult handleCopyChange(APIRequest apiRequest){
        Long oldChangeID = apiRequest.entityId;
        Entity changeEntity = apiRequest.entity;
        // Starts as an empty change response, so a failure before the add still has a response to
        // record its message on; it is replaced by the add request's response once the handler has
        // run.
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("change");
        JSONObject inputData = null;
        try {
            JSONObject oldChange =  SDPAPIUtil.getJSONObjectForEntity("change",oldChangeID, EntityOperation.GET, null, null, true,null);
            // The template id decides which fields are copied; a change without a template object
            // makes getJSONObject throw, which ends in the catch below.
            Long templateId = oldChange.getJSONObject("template").getLong("id");

            HashMap templateProperties = ChangeTemplateODAPIUtil.getInstance().getTemplateProperties(templateId);
            // The template's FIELDS set holds the field names, UDF keys included, that the copy is
            // checked against.
            Set fieldsList = (Set) templateProperties.get("FIELDS");
            String[] fieldsToAdd = getFieldsForCopyChange(fieldsList);
            // Copies only those listed keys that exist in oldChange and skips absent names, so the
            // input holds template fields plus udf_fields at most.
            inputData = new JSONObject(oldChange, fieldsToAdd);
            inputData.put("comment", "The above stage/status is set as part of copy Change process");

            JSONObject udfValues = inputData.optJSONObject("udf_fields");

            // Remove the UDF field if not in Template
            // and Remove the date type UDF field from change to create copy change.
            if (udfValues != null) {
                ArrayList<String> fieldsToRemove = new ArrayList<>();
                // The per-key scan runs only when some UDF key is missing from the template; for
                // example, keys udf_a and udf_b with a template holding only udf_a queue udf_b for
                // removal.
                if (!fieldsList.containsAll(udfValues.keySet())) {
                    for (String udfValue : udfValues.keySet()) {
                        if (!fieldsList.contains(udfValue)) {
                            fieldsToRemove.add(udfValue);
                        }
                    }
                }
                for (String udfValue : udfValues.keySet()) {
                    // Date UDFs that the template does keep are still dropped; the prefix test is
                    // case-insensitive, so UDF_DATE1 matches as well.
                    if (fieldsList.contains(udfValue) && udfValue.toLowerCase().startsWith("udf_date")) {
                        fieldsToRemove.add(udfValue);
                    }
                }
                // Removal waits until here so that the keySet iterated above is not changed while
                // it is being iterated.
                for (String field : fieldsToRemove) {
                    inputData.optJSONObject("udf_fields").remove(field);
                }
            }

            JSONArray rolesArray = inputData.optJSONArray("roles");

            // remove id and change reference from the roles
            for(int i=0; rolesArray != null && i< rolesArray.length();i++) {
                JSONObject roleJSON = rolesArray.getJSONObject(i);
                roleJSON.remove("id");
                roleJSON.remove("change");
            }
            // attachObj collects the rebuilt attachment arrays, keyed by module name, and
            // copyAttachFilesToNewPath reads them back after the add.
            JSONObject attachObj = new JSONObject();
            ArrayList<String> entitiesForAttach = new ArrayList<>();
            entitiesForAttach.addAll(Arrays.asList(
                    "change",
                    "impact_details",
                    "back_out_plan",
                    "roll_out_plan",
                    "checklist"
            ));
            // This must run before the attachment-field step below appends internal names to
            // entitiesForAttach. At this point the list holds only the change itself and the four
            // descriptive modules; a module that inputData lacks is dropped from it.
            HashMap<String, String> attachKeyToPathMap = copyAttachJSONToInputData(oldChange, inputData, entitiesForAttach, attachObj);
            // The add runs as the system user, not as the caller, with the input wrapped as
            // custom-operation InputData for the change entity.
            APIRequest copyRequest = APIRequest.getInstance(InputData.getInputDataForCustomOperation(inputData, changeEntity, null), null, false, EntityOperation.ADD, Boolean.FALSE, ServiceDeskUtil.getInstance().getSystemUser());
            copyRequest.beginNewTxn = false;
            // Tags the request with the source change id under COPY_CHANGE; the approval and task
            // copies pass the same key.
            copyRequest.setTransientValue("COPY_CHANGE", oldChangeID);

            // Downtimes must be queued before handleAPICall because they travel as sub-requests of
            // copyRequest and are processed together with it.
            copyDowntimeAsSubRequests(oldChangeID, changeEntity, copyRequest , oldChange);

            JSONObject attachmentFieldsObj = new JSONObject();
            // Runs before the add, so the old change's attachment fields are read first. It
            // appends internal names to entitiesForAttach and fills attachmentFieldsObj and
            // attachObj, and its key-to-path entries are merged into the map built in the module
            // step.
            attachKeyToPathMap.putAll(copyAttachmentFieldsAsSubRequests(oldChangeID, attachmentFieldsObj ,entitiesForAttach, attachObj,oldChange));

            EntityHandler handler = changeEntity.getHandlerInstance();
            handler.handleAPICall(copyRequest);

            // er now reflects the add: its status decides whether the follow-up copies run, and
            // any later exception is recorded on it.
            er = copyRequest.result.er;

            if(er.getFinalStatus() == MessageType.SUCCESS){

                // The new change's JSON supplies the ids of the new change and of its descriptive
                // modules for the steps below.
                JSONObject resultJSON = er.getResultJSON(EntityOperation.GET).getJSONObject("change");

                Long newChangeID = resultJSON.getLong("id");

                HashMap<String, Long> transObj = new HashMap<String, Long>();
                transObj.put("COPY_CHANGE",oldChangeID);

                // Files are attached only at this point, because the records of the change and its
                // modules that receive them exist only after the add.
                copyAttachFilesToNewPath(entitiesForAttach, attachKeyToPathMap, resultJSON, attachmentFieldsObj, attachObj, copyRequest.userId);

                // Approval levels are copied only when the input has no workflow value; isNull is
                // also true when the key is absent, for example when the template leaves workflow
                // out.
                if(inputData.isNull("workflow")) {
                    copyApprovalStage(newChangeID,oldChangeID,copyRequest.userId,transObj);
                }

                // Tasks are copied last; a failed task add throws into the catch below.
                copyTasks(oldChangeID, newChangeID, oldChange);
            }
        } catch (Exception ex) {
            // Any exception, including one thrown after a successful add, becomes a failure
            // message; the change already added is not removed here.
            EntityMessages em = new EntityMessages();
            em.addFailure(ex);
            er.addMessages(em);
        }
        APIResult apiResult = new APIResult(er);
        // Strips the change entity's internal fields from the response before returning it.
        apiResult.removeInternalFields(changeEntity);
        return apiResult;
    }

    /**
     * Reads the old change's attachment fields for the UAT stage, limited to the uat_testplan
     * field. For each field that has attachments it prepares the copy: the internal name joins
     * entitiesForAttach, and the field's full JSON goes into attachmentFieldObj and its rebuilt
     * attachment array into attachObj, both keyed by that name. Returns the new-key to old-path
     * map for those attachments.
     */
    private HashMap<String, String> copyAttachmentFieldsAsSubRequests(Long changeID, JSONObject attachmentFieldObj,ArrayList<String> entitiesForAttach , JSONObject attachObj,JSONObject oldChange ) throws Exception {
        String[] stagesWithAttFields = {"UAT"};
        String urlPath = "/changes/" + changeID + "/attachment_fields";
        HashMap<String, String> attachKeyToPathMap = new HashMap<String, String>();

        for(String stage: stagesWithAttFields){
            // The stage id is looked up from the stage name, so the search matches fields of that
            // stage only.
            JSONObject searchFields = new JSONObject().put("stage.id", ChangeAdminUtil.getInstance().getStageId(stage));

            if(stage.equals("UAT")) {
                searchFields.put("internal_name", "uat_testplan");
            }
            JSONArray fieldsRequired = new JSONArray().put("name").put("internal_name").put("has_attachments");
            JSONObject listInfo = new JSONObject().put("search_fields", searchFields).put("fields_required", fieldsRequired);
            JSONObject input = new JSONObject().put("list_info", listInfo);

            URIParseResult uriContext = EntityLocator.getURIParseResult(urlPath);
            NavigationInfo navInfo = uriContext.navigationInfo;
            String firstTokenInPath = uriContext.firstTokenInPath;

            HashMap transientValue = new HashMap<>();
            // The old change JSON is passed to the list call as PARENT_CHANGE_JSON, as the
            // downtime and task listings also do.
            transientValue.put("PARENT_CHANGE_JSON",oldChange);

            APIRequest oldRequest = SDPAPIUtil.invokeListAPICall("change_attachment_field", input ,navInfo,urlPath ,firstTokenInPath ,null,Boolean.valueOf(true),Boolean.valueOf(false),null,null,transientValue,Boolean.valueOf(true));
            JSONObject resultAttJSON = oldRequest.er.getResultJSON(EntityOperation.GET);
            for(Object attField: resultAttJSON.getJSONArray("attachment_fields")){
                JSONObject oldFieldJSON = (JSONObject) attField;
                // Fields without attachments are skipped entirely, so nothing is recorded for them
                // and no attach call is made for them later.
                if(oldFieldJSON.getBoolean("has_attachments")){
                    navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                    // The listing returns only name, internal_name and has_attachments, so each
                    // field is fetched again by id to get its attachments array.
                    APIRequest oldAttRequest = SDPAPIUtil.invokeAPICall("change_attachment_field", oldFieldJSON.getLong("id"),EntityOperation.GET,listInfo,navInfo,null, Boolean.valueOf(false), null, false, null);
                    JSONObject oldAttJSON = oldAttRequest.er.getResultJSON(EntityOperation.GET).getJSONObject("attachment_field");
                    String attachField = oldAttJSON.getString("internal_name");
                    entitiesForAttach.add(attachField);
                    JSONArray newAttachArray = getAttachJSONArrayForCopyChange(oldAttJSON.optJSONArray("attachments"), attachField, attachKeyToPathMap);
                    attachmentFieldObj.put(attachField, oldAttJSON);
                    attachObj.put(attachField, newAttachArray);

                }
            }
        }
        return attachKeyToPathMap;
    }
    /**
     * Maps each attachment field's INTERNAL_NAME to its ID for the given change by reading
     * ChangeAttachmentField directly; if two rows share a name, the row read later wins. Query
     * errors are rethrown as RuntimeException.
     */
    private HashMap<String,Long> getAttachmentFieldIDs(Long changeId){
            SelectQuery  sql = new SelectQueryImpl(Table.getTable("ChangeAttachmentField"));
            sql.addSelectColumn(Column.getColumn("ChangeAttachmentField","ID"));
            sql.addSelectColumn(Column.getColumn("ChangeAttachmentField", "INTERNAL_NAME"));
            sql.setCriteria(new Criteria(new Column("ChangeAttachmentField","CHANGEID"),changeId , QueryConstants.EQUAL));
            HashMap<String,Long> changeAttachmentFieldsObj = null;
            try {
                changeAttachmentFieldsObj = (HashMap<String, Long>) SDQueryExecutor.execQuery(sql,
                        (DataSet dataSet) -> {
                            HashMap<String, Long> map = new HashMap<>();
                            while (dataSet.next()) {
                                Long fieldID = dataSet.getAsLong("ID");
                                String internalName = dataSet.getAsString("INTERNAL_NAME");
                                map.put(internalName, fieldID);
                            }
                            return map;
                        });
            }
            catch (SQLException e) {
                throw new RuntimeException(e);
            } catch (QueryConstructionException e) {
                throw new RuntimeException(e);
            }
            return changeAttachmentFieldsObj;
    }

    // get detail with oldChangeID
    private void copyDowntimeAsSubRequests(Long changeID, Entity changeEntity, APIRequest copyRequest , JSONObject oldChange) throws Exception {
        int startIndex = 0;
        boolean hasMore = false;

        String urlPath = "/changes/" + changeID + "/downtimes";

        do{
            JSONObject listInfo = new JSONObject().put("start_index", startIndex).put("row_count", 100);
            URIParseResult uriContext = EntityLocator.getURIParseResult(urlPath);

            NavigationInfo navInfo = uriContext.navigationInfo;
            String firstTokenInPath = uriContext.firstTokenInPath;

            HashMap transientValue = new HashMap<>();
            transientValue.put("PARENT_CHANGE_JSON",oldChange);

            APIRequest oldDtRequest = SDPAPIUtil.invokeListAPICall("change_downtime", new JSONObject().put("list_info", listInfo) , navInfo, urlPath ,firstTokenInPath, null ,Boolean.valueOf(true),Boolean.valueOf(false),null,null,transientValue,Boolean.valueOf(true));
            JSONObject resultJSON = oldDtRequest.er.getResultJSON(EntityOperation.GET);
            // The loop ends when the listing reports has_more_rows as false; for example, 230
            // downtimes are read in pages starting at 0, 100 and 200.
            hasMore = (Boolean)resultJSON.getJSONObject("list_info").get("has_more_rows");
            JSONArray oldDowntimes = resultJSON.getJSONArray("downtimes");
            // Looked up again on each page; the first stage returned for the Planning internal
            // name is used.
            JSONObject downtimeStage = chgAdminODUtil.getChangeStagesFromInternalNames("Planning").getJSONObject(0);

            for(int i=0;i< oldDowntimes.length();i++){
                JSONObject downtime = oldDowntimes.getJSONObject(i);
                String dtDesc = downtime.getString("description");
                JSONObject downtimeData = new JSONObject().put("description", dtDesc);
                APIRequest dtReq = copyRequest.addSubRequest(EntityFields.getFieldByName(changeEntity, "downtimes"), InputData.getInputDataForCustomOperation(downtimeData, Entity.getByName("change_downtime"), null), true);

                dtReq.requestPolicy.skipAuthorization = true;
                dtReq.setTransientValue("USER_GIVEN_STAGE", downtimeStage);
            }
            startIndex += 100;
        } while(hasMore);
    }

    /**
     * For the change itself and each descriptive module left in entitiesForAttach, rebuilds the
     * old attachments with fresh keys into attachObj under the module name and empties that
     * module's attachments in inputData, so the add creates the records without files. Returns the
     * new-key to old-path map.
     */
    private HashMap<String, String> copyAttachJSONToInputData(JSONObject oldChangeData, JSONObject inputData, ArrayList<String> entitiesForAttach, JSONObject attachObj) throws Exception{
        HashMap<String, String> attachKeyToPathMap = new HashMap<String, String>();
        // A descriptive module the template leaves out is not copied, and neither are its attachments.
        entitiesForAttach.removeIf(module -> !"change".equals(module) && !inputData.has(module));
        for (String module : entitiesForAttach){
            // For change, the whole old change and the whole input are used; the other modules use
            // their nested objects of the same name.
            JSONObject oldModuleJSON = "change".equals(module) ? oldChangeData : oldChangeData.getJSONObject(module);
            JSONObject newModuleJSON = "change".equals(module) ? inputData : inputData.getJSONObject(module);

            JSONArray newAttachArray = getAttachJSONArrayForCopyChange(oldModuleJSON.optJSONArray("attachments"), module, attachKeyToPathMap);
            newModuleJSON.put("attachments", new JSONArray());
            attachObj.put(module, newAttachArray);
        }
        return attachKeyToPathMap;
    }

    /**
     * Builds one new attachment JSON per old entry and returns an empty array when the old array
     * is null. Each entry gets a freshly generated key, recorded in attachKeyToPathMap against the
     * old stored path, which is how later steps find the file to attach again.
     */
    private JSONArray getAttachJSONArrayForCopyChange(JSONArray oldAttachArray, String module, HashMap<String, String> attachKeyToPathMap) throws Exception {
        JSONArray newAttachArray = new JSONArray();
        for(int i=0; oldAttachArray != null && i<oldAttachArray.length(); i++) {
            JSONObject oldAttachJSON = oldAttachArray.getJSONObject(i);
            String description = oldAttachJSON.optString("description");
            // path, name, attachmentsize and content_type are required: a missing one throws
            // JSONException and aborts the copy, while a missing description becomes an empty
            // string.
            String filePath = oldAttachJSON.getString("path");
            String fileName = oldAttachJSON.getString("name");
            long fileSize = oldAttachJSON.getLong("attachmentsize");
            String contentType = oldAttachJSON.getString("content_type");
            Long authId = !oldAttachJSON.isNull("authentication_id") ? oldAttachJSON.getLong("authentication_id") : null;

            JSONObject newAttachJSON = new JSONObject();
            String newAttachKey = AttachmentUtil.getInstance().getAttachmentKey();
            attachKeyToPathMap.put(newAttachKey, filePath);

            newAttachJSON.put("name", fileName);
            newAttachJSON.put("attachmentsize", fileSize);
            newAttachJSON.put("is_entity_associated", "true");
            newAttachJSON.put("module", module);
            newAttachJSON.put("content_type", contentType);
            newAttachJSON.put("key", newAttachKey);
            newAttachJSON.put("description", description);
            // With a null authId, org.json's put removes the key, so later readers see isNull as
            // true and pass null on again.
            newAttachJSON.put("authentication_id", authId);

            newAttachArray.put(newAttachJSON);
        }
        return newAttachArray;
    }

    /**
     * Attaches the old files to the records the add created, one module at a time. For each module
     * it picks the target entity, navigation and record id, then hands every file in that module's
     * attachObj array to AttachmentUtil under userId.
     */
    private void copyAttachFilesToNewPath(ArrayList<String> entitiesForAttach, HashMap<String, String> attachKeyToPathMap, JSONObject resultJSON, JSONObject attachmentFieldsObj, JSONObject attachObj , long userId) throws Exception {
        HashMap<String,Long> attFieldsMap = null;
        for(String module: entitiesForAttach) {
            JSONObject moduleJSON=null;
            Entity entity = Entity.getByName("change");
            NavigationInfo navInfo =null;
            Long moduleId= null;
            // For the change itself: the new change id, the change entity and no navigation info.
            if(module.equals("change"))
            {
                moduleJSON = resultJSON;
                moduleId = moduleJSON.getLong("id");
            }

            else if ((module.equals("roll_out_plan")||module.equals("back_out_plan")|| module.equals("impact_details") ||module.equals("checklist"))){
                moduleJSON = resultJSON.getJSONObject(module);
                navInfo = new NavigationInfo(entity,resultJSON.getLong("id"), EntityFields.getFieldByName(entity ,module) ,null);
                entity = Entity.getByName("change_descriptive_field");
                moduleId = moduleJSON.getLong("id");
            }
            else{
                if(attFieldsMap== null) {
                    attFieldsMap = getAttachmentFieldIDs(resultJSON.getLong("id"));
                }
                moduleJSON = attachmentFieldsObj.getJSONObject(module);
                navInfo = new NavigationInfo(entity ,resultJSON.getLong("id"), EntityFields.getFieldByName(entity ,module) ,null);
                entity  = Entity.getByName("change_attachment_field");

                // Null when the new change has no attachment field row with this internal name.
                moduleId = attFieldsMap.get(module);
            }
            JSONArray attachArray = (JSONArray) attachObj.get(module);
            for(int i=0; attachArray != null && i<attachArray.length(); i++){
                JSONObject attachJSON = attachArray. getJSONObject(i);
                String attachKey = attachJSON.getString("key");
                // The key came from getAttachJSONArrayForCopyChange, so it maps back to the old
                // file's stored path.
                String oldPath = attachKeyToPathMap.get(attachKey);
                Long authId = !attachJSON.isNull("authentication_id") ? attachJSON.getLong("authentication_id") : null;

                File file = new File(AttachmentUtil.getInstance().getAbsolutePath(oldPath));
                AttachmentUtil.getInstance().handleAttachments(file, authId,navInfo, entity, moduleId, entity.getFieldByName("attachments"), Long.valueOf(userId), null);
            }
        }
    }

    /**
     * Delegates the task copy to copyImplementationDetails with a fresh ChangeForm.
     */
    private void copyTasks(Long oldChangeID, Long newChangeID,JSONObject oldChange) throws Exception {
        ChangeForm changeForm = new ChangeForm();
        copyImplementationDetails(oldChangeID , changeForm , newChangeID,oldChange);
    }

    /**
     * Intersects the fixed list of copyable fields with the template's fields, keeping the fixed
     * order, and always puts udf_fields first; for example, a template holding title, risk and
     * udf_x gives [udf_fields, title, risk].
     */
    private String[] getFieldsForCopyChange(Set fieldsList) {
        String[] defaultFields = new String[] {
                "title",
                "description",
                "change_type",
                "priority",
                "urgency",
                "impact",
                "risk",
                "category",
                "subcategory",
                "item",
                "site",
                "group",
                "assets",
                "services",
                "workflow",
                "template",
                "reason_for_change",
                "impact_details",
                "roll_out_plan",
                "back_out_plan",
                "checklist",
                "change_requester",
                "change_manager",
                "change_owner",
                "roles",
                "uat_description",
                "release_description"

        };
        ArrayList<String> fieldsToAdd = new ArrayList<>(Collections.singleton("udf_fields"));
        for (String field : defaultFields) {
            if (fieldsList.contains(field)) {
                fieldsToAdd.add(field);
            }
        }
        return fieldsToAdd.toArray(new String[0]);
    }

    /**
     * Recreates the old change's non-deleted approval levels on the new change in listing order,
     * keeping each level's name, rule and stage. Approvals marked deleted are dropped, and in
     * levels whose stage is the Approval stage only approvers found among the CAB members are
     * kept. A level add that reports Failed throws, and every exception is logged and rethrown.
     */
    private void copyApprovalStage(Long changeId, Long oldChangeId, Long userID, HashMap<String, Long> transObj) throws Exception
    {
        try{
            String levelsUrl = new StringBuilder().append("/changes/").append(oldChangeId).append("/").append("approval_levels").append("/").toString();

            Entity chgEntity = Entity.getByName("change");
            Field aplField = EntityFields.getFieldByName(chgEntity, "approval_levels");
            // Targets the approval_levels field of the new change, with the new change itself as
            // the parent navigation.
            NavigationInfo newLevelsNavInfo = new NavigationInfo(chgEntity, changeId, aplField, new NavigationInfo(chgEntity, changeId, null, null));

            JSONObject criteria = new JSONObject();
            criteria.put("field", "deleted");
            criteria.put("value", false);
            criteria.put("condition", "=");
            JSONObject listInfo = new JSONObject().put("search_criteria", criteria);

            APIRequest getLevelsApiRequest = SDPAPIUtil.invokeListAPICall("approval_level", listInfo, levelsUrl,null, Boolean.valueOf(false), Boolean.valueOf(false));
            JSONObject levelsJson = getLevelsApiRequest.result.getResultJSON(EntityOperation.GET);
            JSONArray levelsArray = levelsJson.getJSONArray("approval_levels");

            ReadOnlyMap stageMap = CMQueryUtil.getInstance().getAllStageDefinition();
            HashMap allCABMembers = ChangeAdminUtil.getInstance().getAllCABMembers();

            for(int i=0; i < levelsArray.length();i++) {
                JSONObject levelJSONObject = levelsArray.getJSONObject(i);
                Long levelId = levelJSONObject.getLong("id");
                String name = levelJSONObject.getString("name");
                JSONObject rule = levelJSONObject.getJSONObject("rule");
                Long stageId = levelJSONObject.getJSONObject("stage").getLong("id");

                String approvalsUrl = new StringBuilder().append(levelsUrl).append(levelId).append("/").append("approvals").append("/").toString();

                NavigationInfo approvalsNavInfo = SDPAPIUtil.getNavigationInfo(approvalsUrl);
                APIRequest getApprovalsApiRequest = SDPAPIUtil.invokeAPICall("approval", null, EntityOperation.GET, null, approvalsNavInfo, null, null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), userID, Boolean.valueOf(false), null, Boolean.valueOf(false));
                JSONObject approvalsJson = getApprovalsApiRequest.result.getResultJSON(EntityOperation.GET);
                JSONArray approvalsArray = approvalsJson.getJSONArray("approvals");

                JSONArray postApprovalsArray = new JSONArray();
                boolean isApprovalStage=false;
                // stageMap maps a stage id to its stage name, so this compares the name of the
                // level's stage.
                if(stageMap.get(stageId).equals("Approval")){
                    isApprovalStage =true;
                }
                for(int j=0; j < approvalsArray.length();j++) {
                    JSONObject approvalJSONObject = approvalsArray.getJSONObject(j);
                    Long approverId = approvalJSONObject.getJSONObject("approver").getLong("id");
                    if(!approvalJSONObject.getBoolean("deleted")) {
                        // in the approval stage only CAB members are copied as approvers
                        if(isApprovalStage){
                            if(allCABMembers.containsKey(approverId))
                            {
                                JSONObject postApproverJSONObject = new JSONObject();
                                // The id is written as a quoted string; approver 42 yields
                                // {id:"42"}.
                                postApproverJSONObject.put("approver", new JSONObject("{id:\"" + approverId + "\"}"));
                                postApprovalsArray.put(postApproverJSONObject);
                            }
                        }
                        else{
                            JSONObject postApproverJSONObject = new JSONObject();
                            postApproverJSONObject.put("approver", new JSONObject("{id:\"" + approverId + "\"}"));
                            postApprovalsArray.put(postApproverJSONObject);
                        }
                    }
                }

                JSONObject postLevelJSONObject = new JSONObject();
                postLevelJSONObject.put("rule", rule);
                postLevelJSONObject.put("name", name);
                postLevelJSONObject.put("stage", new JSONObject().put("id", stageId));
                postLevelJSONObject.put("approvals", postApprovalsArray);

                // Posted with transObj, so each level add carries COPY_CHANGE with the old change
                // id.
                APIRequest postApprovalLevelApiRequest = SDPAPIUtil.invokeAPICall("change_approval_level", null, EntityOperation.ADD, postLevelJSONObject, newLevelsNavInfo, null,null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), userID, Boolean.valueOf(false), transObj,Boolean.valueOf(false));
                JSONObject response = postApprovalLevelApiRequest.result.getResultJSON(EntityOperation.ADD);
                // A Failed status becomes an exception, which stops the remaining levels from
                // being copied.
                if(response.getJSONObject("response_status").getString("status").equalsIgnoreCase("Failed")){
                    throw new Exception();
                }
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while copying approval stage"+ e);
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Copies every task of the old change to the new one. Tasks are read in pages through
     * getAlltasks and lose their change links; their attachments are rebuilt with new keys, tagged
     * with the old task id and removed from the task. After all pages are read, each task is added
     * under the new change and its tagged files are attached to the new task.
     */
    private void copyImplementationDetails(Long oldChangeID, ChangeForm changeFormObject, Long newChangeID, JSONObject oldChange) throws Exception {
        // The task listing starts at index 1, unlike the downtime listing, which starts at 0.
        int startIndex = 1;
        Boolean hasMoreRows = false;
        JSONArray allTasks = new JSONArray();
        JSONArray fieldsReq = new JSONArray();
        fieldsReq.put("title").put("id").put("description").put("group").put("owner").put("priority").put("scheduled_end_time").put("task_type").put("marked_owner").put("marked_group").put("scheduled_start_time").put("status").put("stage").put("email_before").put("additional_cost").put("actual_end_time").put("actual_start_time").put("estimated_effort").put("template").put("percentage_completion").put("attachments");
        HashMap<String, String> attachKeyToPathMap = new HashMap<String, String>();
        JSONObject attachObject = new JSONObject();
        JSONArray allTaskAttachments = new JSONArray();
        Entity entity = Entity.getByName("change_task");
        do {
            JSONObject tasks = getAlltasks(oldChangeID, fieldsReq, startIndex, true,oldChange);
            JSONArray taskArray = tasks.optJSONArray("tasks");
            // An empty page leaves hasMoreRows unchanged; for an empty first page it is still
            // false, so the loop ends.
            if (taskArray.length() != 0) {
                int len = taskArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject task = (JSONObject) taskArray.get(i);
                    task.remove("change");
                    task.remove("associated_entity");

                    if(task.has("attachments")) {
                        JSONArray taskAttachments = getAttachJSONArrayForCopyChange(task.getJSONArray("attachments"),"change_task",attachKeyToPathMap );

                        for(Object obj : taskAttachments){
                            ((JSONObject)obj).put("taskId", task.get("id"));
                            allTaskAttachments.put((JSONObject)obj);
                        }

                        task.put("attachments", new JSONArray());
                    }
                    allTasks.put(task);
                    attachObject.put("change_task", allTaskAttachments);
                }
                JSONObject listInfo = tasks.getJSONObject("list_info");
                // Advances by the reported row count; with pages of 99 the start index goes 1,
                // then 100, then 199.
                startIndex += listInfo.getInt("row_count");
                hasMoreRows = listInfo.getBoolean("has_more_rows");
            }
        } while (hasMoreRows);

        if (allTasks.length() != 0) {
            HashMap<String, Object> transObj = new HashMap<String, Object>();
            transObj.put("COPY_CHANGE", oldChangeID);
            // Task adds see the new change, not the old one, as PARENT_CHANGE_JSON.
            transObj.put("PARENT_CHANGE_JSON",SDPAPIUtil.getJSONObjectForEntity("change", newChangeID, EntityOperation.GET, null, null, true,null));

            Iterator<Object> it = allTasks.iterator();
            while (it.hasNext()) {
                JSONObject task = (JSONObject) it.next();
                APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("change_task", "/changes/" + newChangeID + "/tasks", task, ServiceDeskUtil.getInstance().getUserId(), true,
                        true, true , false , transObj, false ,false);
                if (apiRequest.result.er.getFinalStatus() == MessageType.SUCCESS) {

                    Long newTaskId = ((JSONObject) apiRequest.result.getResultJSON(EntityOperation.GET).get("task")).getLong("id");

                    for(int i=0; allTaskAttachments != null && i<allTaskAttachments.length(); i++) {
                        JSONObject attachJSON = allTaskAttachments.getJSONObject(i);


                        // The decimal form of taskId is compared with the task's raw id value, so
                        // a match needs that value to be the same String.
                        if(String.valueOf(attachJSON.getLong("taskId")).equals(task.get("id"))) {
                            String attachKey = attachJSON.getString("key");

                            String oldPath = attachKeyToPathMap.get(attachKey);
                            Long authId = !attachJSON.isNull("authentication_id") ? attachJSON.getLong("authentication_id") : null;

                            File file = new File(AttachmentUtil.getInstance().getAbsolutePath(oldPath));

                            String urlPath = new StringBuilder().append("/changes/").append(newChangeID).append("/").append("tasks").toString();
                            NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);

                            AttachmentUtil.getInstance().handleAttachments(file, authId, navInfo, entity, newTaskId, entity.getFieldByName("attachments"), ServiceDeskUtil.getInstance().getUserId(), null);
                        }
                    }
                }
                else{
                    // A failed task add throws, so tasks added so far stay in place and the
                    // remaining tasks are skipped.
                    LOGGER.log(Level.SEVERE, "Exception while copying implementation stage");
                    throw new Exception("Exception while copying implementation stage");
                }
            }
        }
    }
    /**
     * Fetches one page of up to 99 tasks of the given change with the requested fields, starting
     * at startIndex, and returns the list result holding tasks and list_info; skipAuth is passed
     * through to the list call.
     */
    private JSONObject getAlltasks (Long changeId, JSONArray fieldsReq, int startIndex, boolean skipAuth , JSONObject oldChange) throws Exception {
        JSONObject list_info = new JSONObject();
        list_info.put("fields_required", fieldsReq);
        list_info.put("row_count", 99);
        list_info.put("start_index", startIndex);
        String urlPath = new StringBuilder().append("changes/").append(changeId).append("/").append("tasks").toString();
        URIParseResult uriContext = EntityLocator.getURIParseResult(urlPath);
        NavigationInfo navInfo = uriContext.navigationInfo;
        String firstTokenInPath = uriContext.firstTokenInPath;

        HashMap transientValue = new HashMap<>();
        transientValue.put("PARENT_CHANGE_JSON",oldChange);

        APIRequest oldTasksRequest = SDPAPIUtil.invokeListAPICall("change_task", new JSONObject().put("list_info", list_info) , navInfo, urlPath ,firstTokenInPath, null ,Boolean.valueOf(skipAuth),Boolean.valueOf(false),null,null,transientValue,Boolean.valueOf(true));
        return oldTasksRequest.er.getResultJSON(EntityOperation.GET);
    }
}
