/*
 * Builds the release metadata JSON sent to clients and answers release convenience operations.
 * addAdditionalDataInMetaInfo reads the request's context param to choose which private helpers
 * run. Those helpers add role and per-stage attachment fields, rewrite descriptive fields, relabel
 * trigger fields or prune report fields, each changing the passed metainfoFields in place.
 * handleconvenienceOperation first authorizes the call through the entity's ReleaseHandler, then
 * dispatches on the operation name to permission, property, notification template or conversation
 * lookups. A lazily created shared instance, through its constructor, fills the static ReleaseUtil
 * and ReleaseAuthUtil fields those paths depend on.
 */
package com.calvodex.servicedesk.release.handler;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.ReleaseHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseConstants;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseCommonHandler extends ReleaseBaseHandler {
    
    private static final Logger LOGGER = Logger.getLogger(ReleaseCommonHandler.class.getName());
    
    private static ReleaseCommonHandler relCommonHandler = null;

    /**
     * Creates the shared instance on the first call only; that construction is also what fills the
     * static releaseUtil and releaseAuthUtil fields.
     */
    public static ReleaseCommonHandler getInstance() throws Exception {
        if (relCommonHandler == null) {
            relCommonHandler = new ReleaseCommonHandler();
        }
        return relCommonHandler;
    }

    /**
     * Static but assigned by the constructor, so they stay null until an instance exists;
     * handleconvenienceOperation dereferences both.
     */
    private static ReleaseUtil releaseUtil = null;
    private static ReleaseAuthUtil releaseAuthUtil = null;

    ReleaseCommonHandler() {
        releaseUtil = ReleaseUtil.getInstance();
        releaseAuthUtil = ReleaseAuthUtil.getInstance();
    }  
    
    /**
     * Each helper below is gated by exact matches on contextParam, except reports, which matches
     * ignoring case. Role details are skipped for workflow, history_filter,
     * release_custom_trigger.criteria and reports, and attachment fields are also skipped for
     * template. For a null contextParam both lists miss, so roles and attachments are added and no
     * other helper runs; the null check before the reports branch keeps that case from throwing.
     */
    @Override
    public void addAdditionalDataInMetaInfo(JSONObject metainfoFields, APIRequest apiRequest) throws Exception {
    	InputData inputData = apiRequest.inputData;
		NavigationInfo parentInfo = apiRequest.navigationInfo;	
		String contextParam = apiRequest.inputData.getContextParam();
		// The path is used by the role and attachment helpers as the prefix of each lookup href.
		String fieldPath = APIFrameworkUtil.getPath(parentInfo, apiRequest.entity, inputData.getEntityId(),apiRequest.firstTokenInPath);
	if(!Arrays.asList("workflow","history_filter","release_custom_trigger.criteria","reports").contains(contextParam)){
            addRoleDetailsInMetaInfo(metainfoFields,apiRequest,fieldPath);
      }
    	if(!Arrays.asList("template","workflow","history_filter","release_custom_trigger.criteria","reports").contains(contextParam)) {
    		addAttachmentFieldsInMetaInfo(metainfoFields, apiRequest, fieldPath);
    	}  

        if (Arrays.asList("workflow","fieldupdate").contains(contextParam)){
        	modifyDescriptiveFieldsInMetainfo(metainfoFields, contextParam);
        	}
    		
    	if("release_custom_trigger.criteria".equals(contextParam)){
                modifyMetaInfoForTriggers(metainfoFields);
            }
    	if(contextParam != null && contextParam.equalsIgnoreCase("reports")){
    		modifyMetaInfoForReports(metainfoFields,apiRequest);
    	}
     }
    
    /**
     * Strips and relabels fields for reporting: description and notes_present go, site is added
     * from the entity's field definition when absent, and short_description and id get
     * report-specific labels.
     */
    private void modifyMetaInfoForReports(JSONObject metainfoFields, APIRequest apiRequest) throws Exception {
    	List<String> fieldsToRemove = Arrays.asList("description","notes_present");
    	fieldsToRemove.stream().forEach(field -> {
    		if(metainfoFields.has(field)) {
    			metainfoFields.remove(field);
    		}
    	});
    	if (!metainfoFields.has("site")) {
		metainfoFields.put("site", EntityFields.getFieldByName(apiRequest.entity, "site").getMetaInfo(apiRequest.reqPath,null));
		}
    	// optJSONObject gives null when the value is missing, JSON null or not an object, and
    	// NULL.equals(null) is true, so the relabel only runs on a real object.
    	if(metainfoFields.has("short_description") && !JSONObject.NULL.equals(metainfoFields.optJSONObject("short_description"))) {
    		metainfoFields.optJSONObject("short_description").put("display_key","common.description");
    		metainfoFields.optJSONObject("short_description").put("display_name", SDPAPIUtil.getI18NString("common.description"));
    	}
        if(metainfoFields.has("id") && !JSONObject.NULL.equals(metainfoFields.optJSONObject("id"))) {
                metainfoFields.optJSONObject("id").put("display_key","common.release.id");
                metainfoFields.optJSONObject("id").put("display_name", SDPAPIUtil.getI18NString("common.release.id"));
        }
        if(metainfoFields.has("udf_fields") && !JSONObject.NULL.equals(metainfoFields.optJSONObject("udf_fields"))) {
        	// Encrypted custom fields are left out of report metadata
        	metainfoFields.optJSONObject("udf_fields").optJSONObject("fields").toMap().entrySet().stream().forEach(field ->{
        		boolean isEncryptedField = (boolean) ((Map) field.getValue()).get("is_encrypted");
        		if(isEncryptedField) {
        			metainfoFields.optJSONObject("udf_fields").optJSONObject("fields").remove(field.getKey());
        		}
        	});
        }
        
              
    }


    /**
     * Replaces the sub-fields of every descriptive field with a single description entry taken
     * from the release_descriptive_field entity; in the fieldupdate context that entry is
     * presented as a single-line String instead of its own type.
     */
    private void modifyDescriptiveFieldsInMetainfo(JSONObject fields,String contextParam){
        Field descField = Entity.getByName("release_descriptive_field").getFieldByName("description");
        JSONObject descFieldAttrs = getFieldAttrs(descField);
        
        if("fieldupdate".equals(contextParam)){
            descFieldAttrs.put("display_type", "Single Line");
            descFieldAttrs.put("type", "String");
        }
        // Each name in DESCRIPTIVE_FIELDS_IN_BASE_RELEASE must already be an object in fields,
        // since getJSONObject throws otherwise; the same descFieldAttrs object is placed under
        // every entry, so editing one copy changes all of them.
        ReleaseConstants.DESCRIPTIVE_FIELDS_IN_BASE_RELEASE.forEach(fieldName -> fields.getJSONObject(fieldName).put("fields", new JSONObject().put(descField.getName(), descFieldAttrs)));
    }
    
    /**
     * Copies only the label, display type and data type of a field into a fresh JSON object.
     */
    private JSONObject getFieldAttrs(Field field){
        JSONObject fieldInfo = new JSONObject();
        fieldInfo.put("display_name", field.getDisplayValue());
        fieldInfo.put("display_type", field.getDisplayType());
        fieldInfo.put("type", field.getType());
        return fieldInfo;
    }
    
    @Override
      public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperation) throws Exception {
       APIResult apiResult = null;
       EntityBeanObject releaseBean = null;
       // Without an entity id the bean stays null and is passed as null to the authorization check
       // and to the permission lookups.
       if(apiRequest.entityId != null){
          releaseBean = EntityBeanUtil.getTempObject(apiRequest.entity, apiRequest.entityId);
        }
	 // Authorization runs before any operation, with the convenience operation name set on
	 // AuthInfo; a refusal ends the call with error 4002.
	 AuthInfo authInfo = new AuthInfo(apiRequest.entity,apiRequest.operation,false);
         authInfo.operationName = convenienceOperation;
         ReleaseHandler relHandler = (ReleaseHandler) apiRequest.entity.getHandlerInstance(); 
         if(!relHandler.isAuthorized(authInfo, null, releaseBean, apiRequest)){
                   throw new SDPAPIException(4002);
               }
         Long userId = apiRequest.userId;
         Long releaseId = apiRequest.entityId;         
       if(convenienceOperation.equals("get_permissions") ){                        
				 EntityMessages em = new EntityMessages();
				 EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_permissions");
				 // Returns the user's permissions for every stage of this release.
				 JSONObject permissionObj = releaseAuthUtil.getReleasePermissionsForAllStages(releaseBean, userId);
                                 er.setData(permissionObj);			  
				 er.addMessages(em);
				 apiResult = new APIResult(er);				
				}
         else if (convenienceOperation.equals("get_properties") ){                        
				 EntityMessages em = new EntityMessages();
				 EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("release");	
				 JSONObject permissionObj = new JSONObject();
                                      // Only the submission stage is checked, and only its edit
                                      // flag is returned, under the key submission stage name plus
                                      // _edit; the MAIN permissions table must hold an edit entry,
                                      // as the boolean cast fails on null.
                                      Long stageId = ReleaseAdminUtil.getInstance().getStageId(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName());
                                      Hashtable permissions = (Hashtable)releaseAuthUtil.getPermissionsForRelease(releaseBean, userId, stageId).get("MAIN");
				 permissionObj.put(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName() + "_edit",(boolean)permissions.get("edit"));
                                 er.setData(permissionObj);			  
				 er.addMessages(em);
				 apiResult = new APIResult(er);				
				}
      else if(convenienceOperation.equals("notification_templates")) {
    	  EntityMessages em = new EntityMessages();
    	  // A non-numeric operation parameter makes parseLong throw; with parameter "5" the branch
    	  // below returns the rendered content of template 5 for this release.
    	  Long notifyTempID = apiRequest.convenienceOperationParam != null ? Long.valueOf(Long.parseLong(apiRequest.convenienceOperationParam)) : null;
    	  EntityOrRelationshipResponse entityResponse = new EntityOrRelationshipResponse("notification_templates");
    	  if(notifyTempID != null ) {
    		JSONObject notifyTemplateJson =  new JSONObject();
    		notifyTemplateJson = releaseUtil.getReleaseNotificationContent(releaseId, notifyTempID);
    		entityResponse.setData(notifyTemplateJson);
    	  }
    	  else {
    		  // 4012 covers absent input JSON, a missing notification_template or a missing module or type.
    		  JSONObject input_data = apiRequest.inputData.getInputJSON() != null ? apiRequest.inputData.getInputJSON().optJSONObject("notification_template") : null;
    	        if(input_data == null || !input_data.has("module") || !input_data.has("type")) {
    	        	throw new SDPAPIException(4012, Arrays.asList(new String[]{"module","type"}));
    	        }
    		  // Without a template id, the module and type from the request body select the list
    		  // of notification templates returned as an array.
    		  JSONObject[] notifyTemplateArr = NotificationV3APIUtil.getInstance().getNotificationJSON(input_data.optString("module"), input_data.optString("type"));
    		  entityResponse.setData(notifyTemplateArr);
    	  }
    	  entityResponse.addMessages(em);
		  apiResult = new APIResult(entityResponse);
      }
      else if("conversations".equals(convenienceOperation)) {
      	// The conversation result is built elsewhere and returned as is.
      	apiResult = ReleaseUtil.getInstance().getConversationDetails(apiRequest);
      }
       // An operation name matching no branch leaves apiResult null.
       return apiResult;
   }    
    
    /**
     * Decorates the prominent role fields already in metadata and adds a roles object holding one
     * lookup field per release role, keyed by role id.
     */
    private void addRoleDetailsInMetaInfo(JSONObject metainfoFields,APIRequest apiRequest, String fieldPath) throws Exception{  
        SDResourceBundle bnd = new SDResourceBundle(apiRequest.userId);    	
        JSONObject roles=new JSONObject();
        // At most 100 roles are fetched, so any role beyond that count gets no field.
        JSONObject listInfo = new JSONObject().put("row_count", 100);
        String entityname= apiRequest.entity.getName();
        Long entityid=apiRequest.entityId;
        // For an entity named release with id 7 this gives
        // /servlet/Select2Servlet?module=release_user&fromModule=release&fromModuleId=7; without
        // an id the fromModuleId part is dropped.
        String alternativeUrl=entityid!=null?"fromModule="+entityname+"&fromModuleId="+entityid:"fromModule="+entityname;
        alternativeUrl="/servlet/Select2Servlet?module=release_user&"+alternativeUrl;
        // Templates list only roles whose inactive flag is false.
        if("template".equals(apiRequest.inputData.getContextParam())){
        	JSONObject search = RuleParser.getCriteriaObject("inactive", false, 0);
        	listInfo.put("search_criteria", search);
        }
        // Requester, engineer and manager fields take their label from the cached role bean and,
        // outside an MSP license, a select link filtered by user_type.
        String [] prominentRoles = new String[]{ReleaseAdminUtil.ReleaseRoles.RELEASE_REQUESTER.getInternalName(),ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName(),ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName()};
        for(String role : prominentRoles){
            if (metainfoFields.has(role)) {
                metainfoFields.optJSONObject(role).put("display_name",ReleaseAdminUtil.getInstance().getReleaseRoleBeanFromCache(role,true).get("name"));      
                if(!ServiceDeskUtil.isMSPLicense()){
                	metainfoFields.optJSONObject(role).put("alternative_href",alternativeUrl+"&user_type="+role);
                }
            }
        }
        JSONArray releaseRoles= SDPAPIUtil.getJSONArrayForEntity("release_role", listInfo,null,false,false);        
        for(int i=0;i<releaseRoles.length();i++){
            EntityBeanObject role = (EntityBeanObject) releaseRoles.get(i);
            // optBoolean gives false when prominent is absent, and writing it back makes the flag
            // explicit; prominent roles pick one user, others allow many.
            boolean isProminent =role.optBoolean("prominent");
            role.put("prominent",isProminent ); 
            role.put("multiple", !isProminent);
            role.put("display_name",role.getString("name"));
            role.put("type", "lookup");
            role.put("listview_default",Boolean.FALSE);
            role.put("lookup_field", "name");
            role.put("display_type", isProminent?"pick_list":"multi_select");
            // ST and SGT roles both look up engineers, SGT also depending on group; SDRM looks up
            // release managers; any other user_type falls back to requesters. A role without
            // user_type makes getString throw.
            if(role.getString("user_type").equals("ST")){
            	  role.put("placeholder", bnd.getString("sdp.change.bulkoperation.selecttechnician"));
                  role.put("href",fieldPath+"release_engineer");
                  role.put("alternative_href",alternativeUrl+"&user_type=release_engineer");
                  role.put("lookup_entity", "release_engineer");
                  role.put("depends_on",new JSONArray().put("site"));
            }
            else if(role.getString("user_type").equals("SGT")){
              role.put("placeholder", bnd.getString("sdp.change.bulkoperation.selecttechnician"));
              role.put("href",fieldPath+"release_engineer");
              role.put("alternative_href",alternativeUrl+"&user_type=release_engineer");
              role.put("lookup_entity", "release_engineer");
              role.put("depends_on",new JSONArray().put("site").put("group"));
        }
            else if(role.getString("user_type").equals("SDRM")){
                role.put("placeholder", bnd.getString("release.select.manager"));
                role.put("href",fieldPath+"release_manager");
                role.put("alternative_href",alternativeUrl+"&user_type=release_manager");
                role.put("lookup_entity", "release_manager");
                role.put("associated_roles",new JSONArray().put("SDReleaseManager"));
        }
            else {
                role.put("placeholder", bnd.getString("release.select.user"));
                role.put("href",fieldPath+"release_requester");
                role.put("alternative_href",alternativeUrl+"&user_type=release_requester");
                role.put("lookup_entity", "release_requester");
          }
            // Under an MSP license every role loses the alternative link set in the branches
            // above.
            if(ServiceDeskUtil.isMSPLicense()){
            	role.remove("alternative_href");
           }
            roles.put(role.getId().toString(), role);
        }
        // The roles group is flagged standalone_crud.
        metainfoFields.put("roles",new JSONObject().put("fields",roles).put("standalone_crud",Boolean.TRUE));
     }
    
    /**
     * Adds a non-form lookup field for every attachment field name of every release stage; a name
     * shared by two stages ends up with one entry, the later stage's write replacing the earlier.
     */
    private void addAttachmentFieldsInMetaInfo(JSONObject metainfoFields, APIRequest apiRequest,String fieldPath) throws Exception{
        SDResourceBundle bnd = new SDResourceBundle(apiRequest.userId);     
        for(ReleaseAdminUtil.ReleaseStages releasestage : ReleaseAdminUtil.ReleaseStages.values()){
              List<String> attachFields = releasestage.getAttachmentFields();
              for(String attachField : attachFields){
                  JSONObject attachFieldMeta = new JSONObject();
                  attachFieldMeta.put("form_field", false);
                  attachFieldMeta.put("lookup_entity", "release_attachment_field");
                  attachFieldMeta.put("lookup_field", "name");
                  attachFieldMeta.put("type", "lookup");
                  attachFieldMeta.put("partial_field", false);
                  attachFieldMeta.put("href", fieldPath+"attachment_fields");
                  attachFieldMeta.put("placeholder", attachField);
                  // Names without an entry in DEFAULT_PLANS_I18N_MAP get the generic attachments
                  // label.
                  attachFieldMeta.put("display_name", bnd.getString(ReleaseConstants.DEFAULT_PLANS_I18N_MAP.getOrDefault(attachField, "sdp.common.attachments")));
                  metainfoFields.put(attachField, attachFieldMeta);
              } 
        }
    }
    
    /**
     * Relabels the comment and custom field groups for trigger criteria, only where those entries
     * are present as objects.
     */
    private void modifyMetaInfoForTriggers(JSONObject metainfoFields) throws Exception{
            if(metainfoFields.has("comment") && !JSONObject.NULL.equals(metainfoFields.optJSONObject("comment"))) {
                    JSONObject commentObj = metainfoFields.optJSONObject("comment");
                    commentObj.put("display_name", SDPAPIUtil.getI18NString("sdp.common.statuscomment"));
            }
            if(metainfoFields.has("udf_fields") && !JSONObject.NULL.equals(metainfoFields.optJSONObject("udf_fields"))) {
                   // putOpt skips the write when the looked-up string is null, keeping any
                   // existing label.
                   metainfoFields.optJSONObject("udf_fields").putOpt("display_name", SDPAPIUtil.getI18NString("sdp.admin.leftpanel.customfields.home")); 
            }
          }
    }
