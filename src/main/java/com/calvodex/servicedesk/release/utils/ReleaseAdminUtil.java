/*
 * Gives release code one shared place to read release admin data: stages, statuses, roles, closure
 * rules and templates. Most reads go through cached entity handlers or internal list API calls. A
 * template is flattened once into a map of field sets, per-layout field and mandatory lists, and
 * stage definitions. getFieldsNotInTemplate then uses that map to find which fields a release
 * request sets that the template does not contain. Closure rules and stage rows are also turned
 * into maps or arrays and kept in the application cache. The static API helper is assigned when
 * the singleton is built, so callers should go through getInstance.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseAdminUtil {

	private static final Logger LOGGER = Logger.getLogger(ReleaseAdminUtil.class.getName());

	/**
	 * Field names that are never reported as missing from a template, even when the template lacks
	 * them. The list includes the internal names of the three roles that carry an entity field
	 * name.
	 */
	public static final List<String> FIELDS_IGNORED_IN_TEMPLATE = Arrays.asList("template", "workflow", "images", "emergency", "id",
			"short_description", ReleaseRoles.RELEASE_ENGINEER.getInternalName(), ReleaseRoles.RELEASE_REQUESTER.getInternalName(), ReleaseRoles.RELEASE_MANAGER.getInternalName(), "id", "deleted_time", "notes_present");
	/**
	 * Cache keys for the two closure-rule maps built further down, one per map.
	 */
	public static final String CLOSUREFIELDSVSDISPLAYNAME_MAPPING = "CLOSUREFIELDS_DISPLAYNAME_MAPPING";
	public static final String STAGEVSCLOSUREFIELDSMAP = "STAGE_CLOSUREFIELDSMAP";
	/**
	 * Keys of the map built in getTemplatePropertiesFromCache; RELEASE_TEMPLATE_PROPERTIES is
	 * instead the key used for the request transient value.
	 */
	public static final String FIELDS_SET_IN_TEMPLATE = "FIELDS_IN_TEMPLATE";
	public static final String STAGEDEFINITION_MAP = "STAGEDEFINITION_MAP";
	public static final String LAYOUT_WISE_FIELDS_MAP = "LAYOUT_WISE_FIELDS";
	public static final String LAYOUT_WISE_MANDATORY_FIELDS_MAP = "LAYOUT_WISE_MANDATORY_FIELDS";
	public static final String DEFAULT_TEMPLATE_VALUES_FIELDS = "DEFAULT_TEMPLATE_VALUES_FIELDS";
	public static final String RELEASE_TEMPLATE_PROPERTIES = "RELEASE_TEMPLATE_PROPERTIES";
	public static final String DESCRIPTIVE_FIELDS_IN_TEMPLATE = "DESCRIPTIVE_FIELDS_IN_TEMPLATE";
	public static final String ATTACHEMENT_FIELDS_IN_TEMPLATE = "ATTACHMENT_FIELDS_IN_TEMPLATE";
	public static final String RELEASE_TEMPLATE_ASSOCIATED_FIELDS = "RELEASE_TEMPLATE_ASSOCIATED_FIELDS";
	/**
	 * A layout with this name makes the template map gain the pseudo stage "common" and the plain
	 * "roles" field.
	 */
	public static final String ROLE_LAYOUT = "role";
	public static final String GENERAL_LAYOUT = "general";

	/**
	 * Static, but assigned only in the instance constructor, so it stays null until the singleton
	 * is first created through getInstance.
	 */
	private static ReleaseAPIUtil releaseAPIUtil = null;

	ReleaseAdminUtil() {
		releaseAPIUtil = ReleaseAPIUtil.getInstance();
	}

	/**
	 * Release stages with their internal names. A stage can list descriptive fields and attachment
	 * fields, and either list is empty when not given. COMMON serves as the pseudo stage for the
	 * role layout in the template map.
	 */
	public  enum ReleaseStages {
		SUBMISSION("submission"),
		PLANNING("planning", Arrays.asList("impact_details", "roll_out_plan", "back_out_plan", "checklist")),
		IMPLEMENTATION("implementation", Collections.emptyList(), Arrays.asList("development_plan")),
		TESTING("testing", Collections.emptyList(), Arrays.asList("test_plan", "test_issues")),
		UAT("UAT", Collections.emptyList(), Arrays.asList("uat_test_plan", "uat_issues")),
		DEPLOYMENT("deployment", Collections.emptyList(), Arrays.asList("deployment_issues")),
		TRAINING("training", Collections.emptyList(), Arrays.asList("training_plan")),
		REVIEW("review", Collections.emptyList(), Arrays.asList("review_plan")),
		CLOSE("close",Arrays.asList("close_details")),
		COMMON("common");

		private String internalName;
		private List<String> descriptiveFields;
		private List<String> attachmentFields;
		ReleaseStages(String internalName) {
			this.internalName = internalName;
			descriptiveFields = Collections.emptyList();
			attachmentFields = Collections.emptyList();
		}

		ReleaseStages(String internalName, List<String> descriptiveFields) {
			this.internalName = internalName;
			this.descriptiveFields = descriptiveFields;
			this.attachmentFields = Collections.emptyList();
		}

		ReleaseStages(String internalName, List<String> descriptiveFields, List<String> attachmentFields) {
			this.internalName = internalName;
			this.descriptiveFields = descriptiveFields;
			this.attachmentFields = attachmentFields;
		}

		public String getInternalName() {
			return internalName;
		}

		/**
		 * Returns a read-only view, so callers cannot change the list shared by every user of the
		 * enum constant.
		 */
		public List<String> getDescriptiveFields() {
			return Collections.unmodifiableList(descriptiveFields);
		}

		public List<String> getAttachmentFields() {
			return Collections.unmodifiableList(attachmentFields);
		}
	}

	/**
	 * Release roles. Only manager, requester and engineer have an entity field name; the others
	 * return null from getEntityFieldName.
	 */
	public enum ReleaseRoles {
		RELEASE_MANAGER("release_manager", "release_manager"),
		RELEASE_REQUESTER("release_requester", "release_requester"),
		RELEASE_ENGINEER("release_engineer", "release_engineer"),
		DEVELOPMENT_HEAD("development_head"),
		QA_MANAGER("qa_manager"),
		UAT_OWNER("uat_owner"),
		RELEASE_REVIEWER("release_reviewer");

		private final String internalName;
		private final String entityFieldName;

		ReleaseRoles(String internalName) {
			this.internalName =  internalName;
			this.entityFieldName = null;
		}

		ReleaseRoles(String internalName, String fieldName) {
			this.internalName =  internalName;
			this.entityFieldName = fieldName;
		}

		public String getInternalName() {
			return internalName;
		}

		public String getEntityFieldName() {
			return entityFieldName;
		}
	}
	
	/**
	 * Holder idiom: the JVM initialises INSTANCE exactly once, when getInstance first touches this
	 * class, with no explicit locking.
	 */
	private static class InstanceHolder {

		static final ReleaseAdminUtil INSTANCE = new ReleaseAdminUtil();
	}

	public static ReleaseAdminUtil getInstance() {
			return InstanceHolder.INSTANCE;
	}
	
	/**
	 * Makes one list call asking for 100 rows; no later pages are requested.
	 */
	public JSONArray getAllReleaseStages() throws Exception {
		JSONObject listInfo = new JSONObject().put("row_count", 100);
		return SDPAPIUtil.getJSONArrayForEntity("release_stage", listInfo,
				null,true,false);
	}

	/**
	 * Looks a role up in the cached release_role handler by internal_name or by name. A miss
	 * throws SDPAPIException 4001 naming the searched field rather than returning null.
	 */
	public EntityBeanObject getReleaseRoleBeanFromCache(String roleName, boolean isInternalName) throws Exception {
		EntityBeanObject relEntityBean;
		String fieldName = isInternalName ? "internal_name" : "name";
		Entity roleEntity = Entity.getByName("release_role");
		relEntityBean = ((CachedEntityHandler) roleEntity.getHandlerInstance()).getPartialData(roleName, fieldName);
		if (relEntityBean != null) {
			return relEntityBean;
		}
		throw new SDPAPIException(4001, roleEntity.getFieldByName(fieldName).getName());
	}

	/**
	 * Same lookup as for roles, against the cached release_stage handler.
	 */
	public EntityBeanObject getReleaseStageBeanFromCache(String stageName, boolean isInternalName) throws Exception {
		EntityBeanObject relEntityBean;
		String fieldName = isInternalName ? "internal_name" : "name";
		Entity relStageEntity = Entity.getByName("release_stage");
		relEntityBean = ((CachedEntityHandler) relStageEntity.getHandlerInstance()).getPartialData(stageName, fieldName);
		if (relEntityBean != null) {
			return relEntityBean;
		}
		throw new SDPAPIException(4001, relStageEntity.getFieldByName(fieldName).getName());
	}

	/**
	 * Fetches every cached status of the given stage, then scans them for one whose internal_name
	 * or name equals statusName. statusName must not be null. The first match is returned. If
	 * there is no match or no cached data, 4001 is thrown.
	 */
	public EntityBeanObject getReleaseStatusBeanFromCache(Long stageId, String statusName, boolean isInternalName) throws Exception {
		String fieldName = isInternalName ? "internal_name" : "name";
		Entity relStatusEntity = Entity.getByName("release_status");
		JSONArray relStatusBeanJSON = ((CachedEntityHandler) relStatusEntity.getHandlerInstance()).getPartialData(new Long[]{stageId}, "stage");
		if (relStatusBeanJSON != null) {
			for (Object obj:relStatusBeanJSON) {
				EntityBeanObject beanObj = (EntityBeanObject) obj;
				if(statusName.equals(beanObj.getString(fieldName))){
					return beanObj;
				}
			}
		}
		throw new SDPAPIException(4001, relStatusEntity.getFieldByName(fieldName).getName());
	}

	public JSONArray getAllReleaseRoles() throws Exception {
		JSONObject listInfo = new JSONObject().put("row_count", 100);
		return SDPAPIUtil.getJSONArrayForEntity("release_role", listInfo,
				null,true,false);
	}
	
	/**
	 * Tries the cache first. Any exception, including the not-found one, falls back to a list call
	 * on that stage's statuses URL that searches the name field. The fallback returns a bean only
	 * when exactly one row comes back, and null otherwise.
	 */
	public EntityBeanObject getStatusDetails(Long stageId, String statusName, boolean isInternalName) throws Exception {
		try {
			return getReleaseStatusBeanFromCache(stageId,statusName, isInternalName);
		}catch (Exception e){
			JSONObject listInfo = new JSONObject();
			listInfo.put("row_count",1);
			listInfo.put("search_criteria",RuleParser.getCriteriaObject("name",statusName,0));
			JSONArray statusList = SDPAPIUtil.invokeListAPICall("release_status",listInfo,"/release_stages/"+stageId+"/statuses",null,true,false).er.getResultJSON(EntityOperation.GET).optJSONArray("statuses");
			if (statusList.length()==1){
				return (EntityBeanObject) statusList.getJSONObject(0);
			}
			return null;
		}
	}
	
	/**
	 * Relies on the static helper set by the constructor.
	 */
	public EntityBeanObject getStageDetails(Long stageId, boolean partial) throws Exception {
		return releaseAPIUtil.getEntityBeanObjectFor("release_stage", stageId, partial);
	}
	
	public EntityBeanObject getStatusDetails(Long statusId, boolean partial) throws Exception {
		return releaseAPIUtil.getEntityBeanObjectFor("release_status", statusId, partial);
	}
	
	public EntityBeanObject getReleaseRoleDetails(Long roleid, boolean partial) throws Exception {
		return releaseAPIUtil.getEntityBeanObjectFor("release_role", roleid, partial);
	}
	
	/**
	 * Tries the internal name first, then the display name. It returns null rather than throwing
	 * when neither matches, which is how getStageId yields null for an unknown stage.
	 */
	public EntityBeanObject getStageDetails(String stageInternalNameOrName) throws Exception {
		try {
			return getReleaseStageBeanFromCache(stageInternalNameOrName, true);
		}catch (Exception e) {
			try {
				return getReleaseStageBeanFromCache(stageInternalNameOrName, false);
			}catch (Exception ee){
				return null;
			}
		}
	}

	public Long getStageId(String stageInternalNameOrName) throws Exception {
		EntityBeanObject stageEntityObj = getStageDetails(stageInternalNameOrName);
		if (stageEntityObj != null) {
			return stageEntityObj.getId();
		}
		return null;
	}
	
	/**
	 * Only roles flagged prominent, up to 100. The fourth argument is false here, where
	 * getAllReleaseRoles passes true.
	 */
	public JSONArray getProminentReleaseRoles() throws Exception {
		JSONObject crit = RuleParser.getCriteriaObject("prominent",true, 0);
		JSONObject listInfo = new JSONObject().put("search_criteria", crit).put("row_count",100);
		return SDPAPIUtil.getJSONArrayForEntity("release_role", listInfo,
				null,false,false);
	}
	
	/**
	 * Statuses whose stage equals stageId, read through the list API rather than the cached
	 * handler used by getReleaseStatusBeanFromCache.
	 */
	public JSONArray getAllReleaseStatuses(Long stageId) throws Exception {
		JSONObject crit = RuleParser.getCriteriaObject("stage", stageId, 0);
		JSONObject listInfo = new JSONObject().put("search_criteria", crit).put("row_count",100);
		return SDPAPIUtil.getJSONArrayForEntity("release_status", listInfo,
				null,false,false);
	}
	
	/**
	 * Returns the template map and also stores it on the current request under
	 * RELEASE_TEMPLATE_PROPERTIES, where other code handling the same request can read it. An
	 * APIRequest must be present in APIContext.
	 */
	public HashMap getTemplatePropertiesAsMap(Long templateId) throws Exception{
		
        APIRequest apiRequest = APIContext.getAPIRequest();
        HashMap propertyMap = getTemplatePropertiesFromCache(templateId,apiRequest);
		apiRequest.setTransientValue(RELEASE_TEMPLATE_PROPERTIES, propertyMap);
		return propertyMap;
	}
	
	/**
	 * Looks in the LRU cache keyed by template id. On a miss it fetches the template with all
	 * stages, flattens its layouts and stores the result with the listed table names.
	 */
	private HashMap getTemplatePropertiesFromCache(Long templateId,APIRequest apiRequest) throws Exception {
		HashMap templateFieldsMap = null;
		String cacheName = "RELEASE_TEMPLATE_FIELDS";
		templateFieldsMap = (HashMap) CacheUtil.getFromLRUCache(cacheName,templateId);
		if(templateFieldsMap == null) {
			templateFieldsMap = new HashMap<>();
			JSONObject templateJSON = getReleaseTemplate(templateId, true);
			JSONArray layouts = templateJSON.getJSONArray("layouts");
			JSONArray fieldArray = new JSONArray();
			Set fieldsSet = new HashSet();
			LinkedHashMap layoutWiseMap = new LinkedHashMap();
			LinkedHashMap stageDefinition = new LinkedHashMap();
			HashMap layoutWiseMandatoryMap = new HashMap();

			for(int i = 0; i < layouts.length(); i++) {
				ArrayList fields = new ArrayList();
				Set mandatoryFieldsSet = new HashSet();
				JSONObject layoutJSON = layouts.getJSONObject(i);
				JSONArray sections = layoutJSON.optJSONArray("sections");
				JSONObject stageJSON = layoutJSON.optJSONObject("stage");
				// A layout tied to a stage is keyed by the stage's internal name, and any other
				// layout by its own name. For example, a layout whose stage internal_name is
				// "planning" goes under "planning", and a stageless layout named "role" goes under
				// "role".
				String layoutName = stageJSON != null ? stageJSON.optString("internal_name") : layoutJSON.optString("name") ;
				// Each layout must have a sections array. Every field goes into the template-wide
				// set and into this layout's list in section order; the list keeps duplicates
				// while the set collapses them.
				for(int k = 0; k < sections.length(); k++) {
					fieldArray = sections.getJSONObject(k).getJSONArray("fields");
					for (int j = 0; j < fieldArray.length(); j++) {
						JSONObject field = fieldArray.getJSONObject(j);
						String fieldName = field.optString("name");
						fieldsSet.add(fieldName);
						fields.add(fieldName);
						if (field.optBoolean("mandatory")) {
							mandatoryFieldsSet.add(fieldName);
						}
					}
				}
				// The role layout adds a "common" stage entry with id "-1" and puts the plain
				// "roles" key into the field set, so a bare "roles" key is not reported as outside
				// the template.
				if(ROLE_LAYOUT.equals(layoutName)) {
					// stageDefinition keeps insertion order, so "common" sits where the role
					// layout appears among the layouts.
					stageDefinition.put(ReleaseStages.COMMON.getInternalName(),new JSONObject().put("id", "-1").put("name", ReleaseStages.COMMON.getInternalName()));
					fieldsSet.add("roles");
				}
				// A later layout with the same name replaces the earlier entries in both maps.
				layoutWiseMandatoryMap.put(layoutName,mandatoryFieldsSet);
				layoutWiseMap.put(layoutName,fields);
				if(stageJSON != null) {
					stageDefinition.put(layoutName,stageJSON);
				}
			}
			
			//Template level fields kept along with the layout details
			JSONObject tempAssociatedFields = new JSONObject();
			tempAssociatedFields.put("is_emergency", templateJSON.opt("is_emergency"));
			tempAssociatedFields.put("workflow", templateJSON.opt("workflow"));
			
			// Example: layouts "role" (roles.5, mandatory) and stage "planning" (impact_details,
			// title) give the field set {roles.5, roles, impact_details, title}. They give layout
			// lists {role:[roles.5], planning:[impact_details, title]}, mandatory sets
			// {role:{roles.5}, planning:{}}, and stages {common:{id -1}, planning:stageJSON}.
			templateFieldsMap.put(FIELDS_SET_IN_TEMPLATE, fieldsSet);
			templateFieldsMap.put(STAGEDEFINITION_MAP, stageDefinition);
			templateFieldsMap.put(LAYOUT_WISE_FIELDS_MAP, layoutWiseMap);
			templateFieldsMap.put(LAYOUT_WISE_MANDATORY_FIELDS_MAP, layoutWiseMandatoryMap);
			// Null when the template JSON has no "release" object.
			templateFieldsMap.put(DEFAULT_TEMPLATE_VALUES_FIELDS,templateJSON.optJSONObject("release"));
			templateFieldsMap.put(RELEASE_TEMPLATE_ASSOCIATED_FIELDS, tempAssociatedFields);

			ArrayList tableNames=new ArrayList();
			tableNames.add("TemplateDefinition");
			tableNames.add("ReleaseTemplateDetails");
			tableNames.add("ReleaseTemplateLayout");
			tableNames.add("EntityLayoutMapping");
			tableNames.add("LayoutConfig");
			tableNames.add("SectionConfig");
			tableNames.add("TemplateFieldValues");
			tableNames.add("SiteDefinition");
			CacheUtil.addToLRUCache(cacheName, templateId, templateFieldsMap,tableNames);
		}
		return templateFieldsMap;
	}
	
	private JSONObject getReleaseTemplate(Long templateID, boolean forallStage) throws Exception {
		
		// When true, the GET input asks to include all_stages; when false, no input data is sent.
		JSONObject input_data = forallStage ? new JSONObject().put("include", new JSONArray().put("all_stages")) : null;
		APIRequest apiRequest = SDPAPIUtil.invokeAPICall("release_template", templateID, EntityOperation.GET, input_data, null, true, null);
		// Only the release_template object is taken from the GET result.
		JSONObject templateJSON = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("release_template");
		return templateJSON;
	}
	
	/**
	 * Overload without a field diff. The UPDATE path of the main method reads fieldDiff keys, so
	 * it needs a non-null diff.
	 */
	public Set<String> getFieldsNotInTemplate(EntityBeanObject currentBean, HashMap templateProperties, APIRequest apiRequest) throws Exception {
		return getFieldsNotInTemplate(null, currentBean, templateProperties, apiRequest);
	}

	public Set<String> getFieldsNotInTemplate(Map fieldDiff, EntityBeanObject currentBean, HashMap templateProperties, APIRequest apiRequest) throws Exception {
			String entityName = apiRequest.entity.getName();
			EntityOperation operation = apiRequest.operation;
			Set<String> userGivenFields=new HashSet<>();
			if (entityName.equals("release")) {
				// On UPDATE only the changed keys count, taken from fieldDiff, and keys starting
				// with multi_ are dropped. For any other operation every key on the bean counts.
				userGivenFields = operation.equals(EntityOperation.UPDATE) ? new HashSet<>(fieldDiff.keySet()) : new HashSet<>(currentBean.keySet());
				if (operation.equals(EntityOperation.UPDATE)) {
					userGivenFields = userGivenFields.stream().filter(field -> !field.startsWith("multi_")).collect(Collectors.toSet());
				}
			} else if (entityName.equals("release_to_release_role")) {
				// For a role association record, the request counts as a change to roles only.
				userGivenFields.add("roles");
			}
			HashSet fieldsInTemplate = (HashSet) templateProperties.get(FIELDS_SET_IN_TEMPLATE);
			// udf_fields is replaced by its inner keys so each custom field is checked on its own
			// against template names. currentBean must then hold a udf_fields object.
			if (userGivenFields.contains("udf_fields")) {
				userGivenFields.remove("udf_fields");
				userGivenFields.addAll(currentBean.optJSONObject("udf_fields").keySet());
			}
			List<String> invalidRoleFields = new ArrayList<>();
			// Roles are checked per role id instead of as one field. On GET the "roles" key stays
			// and is checked like any other field.
			if (userGivenFields.contains("roles") && !EntityOperation.GET.equals(operation)) {
				userGivenFields.remove("roles");
				JSONArray oldRoles = new JSONArray();
				JSONArray newRoles = new JSONArray();
				// An association record is itself the one new role, and the old roles stay an
				// empty array.
				if(entityName.equals("release_to_release_role")){
					newRoles.put(currentBean);
				}else if(currentBean.optJSONArray("roles") != null) {
					// On release updates the old roles come from the diff's old value; with no
					// diff, null is passed.
					oldRoles = fieldDiff != null ? (JSONArray) ((FieldDiff) fieldDiff.get("roles")).getOldValue() : null;
					newRoles = currentBean.optJSONArray("roles");
				}
				HashMap<Long,Set<Long>> oldValues = ReleaseUtil.getInstance().getRoleUserIdMapping(oldRoles,apiRequest);
				HashMap<Long,Set<Long>> newValues = ReleaseUtil.getInstance().getRoleUserIdMapping(newRoles,apiRequest);
				Set<Long> roles = new HashSet<>(newValues.keySet());
				for(Long roleId : roles){
					Set<Long> newVal = newValues.get(roleId);
					Set<Long> oldVal = oldValues.get(roleId);
					// Example: roles.5 is not in the template and old is {5:[1,2]}. New {5:[1]}
					// leaves nothing after removeAll, so it is not flagged. New {5:[1,3]} leaves
					// {3}, so "roles.5" is flagged. A role with no old entry is flagged outright.
					if(!fieldsInTemplate.contains("roles."+roleId) && newVal!=null && !newVal.equals(oldVal)){
						if(oldVal == null){
							invalidRoleFields.add("roles."+roleId);
						} else {
							newVal.removeAll(oldVal);
							if (!newVal.isEmpty()) {
								invalidRoleFields.add("roles."+roleId);
							}
						}
					}
				}
			}
			// Template fields and ignored names are removed before the flagged role keys are added
			// back, so those keys always reach the result.
			userGivenFields.removeAll(fieldsInTemplate);
			userGivenFields.removeAll(FIELDS_IGNORED_IN_TEMPLATE);
			userGivenFields.addAll(invalidRoleFields);
			// Under an MSP license, account is never reported.
			if (ServiceDeskUtil.isMSPLicense()) {
				userGivenFields.remove("account");
			}
			
			LOGGER.log(Level.FINE, "Removed Field list in get : {0}", userGivenFields);
			
			return userGivenFields;
	}
	
	/**
	 * Builds a map from stage internal name to the column names of mandatory closure rules, read
	 * page by page and cached under STAGEVSCLOSUREFIELDSMAP. A failed call ends the loop, and
	 * whatever was collected is cached.
	 */
	public HashMap getStageWiseClosureMandateFields() throws Exception {
		
		HashMap stageVSClosurefieldsMap = null;
		stageVSClosurefieldsMap = (HashMap) CacheUtil.getFromCache(STAGEVSCLOSUREFIELDSMAP);
		if(stageVSClosurefieldsMap == null) {
			int start_index = 1;
			int end_index = 100;
			int row_count = 100;
			boolean hasMoreRows=false;
			String stageIntName=null;
			stageVSClosurefieldsMap = new HashMap();
			ArrayList fieldList = new ArrayList ();
			do{
				JSONObject list_info = new JSONObject();
				JSONObject crit=RuleParser.getCriteriaObject("mandatory",true, 0);
				list_info.put("start_index", start_index);
				list_info.put("end_index", end_index);
				list_info.put("row_count", row_count);
				list_info.put("search_criteria", crit);
				APIRequest apiRequest=SDPAPIUtil.invokeListAPICall("release_closure_rule", list_info, null, null, true, false);
				if(apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
					JSONObject responseObj = apiRequest.er.getResultJSON(EntityOperation.GET);
					JSONArray closureFieldsArray=responseObj.optJSONArray(Entity.getByName("release_closure_rule").getPluralName());
					for(int i=0;i<closureFieldsArray.length();i++) {
						JSONObject closureJSON=(JSONObject) closureFieldsArray.get(i);
						// When the stage changes, the list built so far is stored as a copy under
						// the previous stage and then reused empty. Example: rules planning/x,
						// planning/y, close/z store planning→[x,y] at z, then close→[z] as the
						// last row. Grouping relies on each stage's rules arriving next to each
						// other.
						if(stageIntName != null && !stageIntName.equals(closureJSON.optJSONObject("stage").optString("internal_name"))) {
							stageVSClosurefieldsMap.put(stageIntName, (ArrayList) fieldList.clone());
							fieldList.clear();
						}
						// The last row of a page stores the live list, so rows of the same stage
						// on the next page keep appending to the stored entry.
						if(i==closureFieldsArray.length()-1) {
							fieldList.add(closureJSON.optString("column_name"));
							stageIntName=closureJSON.optJSONObject("stage").optString("internal_name");
							stageVSClosurefieldsMap.put(stageIntName, fieldList);
						}else {
							fieldList.add(closureJSON.optString("column_name"));
							stageIntName=closureJSON.optJSONObject("stage").optString("internal_name");
						}
					}
					// Pages advance by row_count, so 1–100 is followed by 101–200 and so on, until
					// the response reports no more rows or a page's call fails.
					hasMoreRows = responseObj.optJSONObject("list_info").optBoolean("has_more_rows");
					if(hasMoreRows){
						start_index=end_index + 1;
						end_index=end_index + row_count;
					}
				} else {
					hasMoreRows = false;
				}
			} while(hasMoreRows);
			ArrayList tableNames=new ArrayList();
			tableNames.add("ReleaseClosureRules");
			CacheUtil.addToCache(STAGEVSCLOSUREFIELDSMAP, stageVSClosurefieldsMap, tableNames);
		}
		return stageVSClosurefieldsMap;
	}

	/**
	 * Maps each mandatory closure rule's column name to its display name, using the same paging as
	 * the stage map; a repeated column keeps the last display name.
	 */
	public HashMap getClosureFieldDisplayNameFromCache() throws Exception {
		
		HashMap fieldsVSDisplayNameMap = null; 
		fieldsVSDisplayNameMap= (HashMap) CacheUtil.getFromCache(CLOSUREFIELDSVSDISPLAYNAME_MAPPING); 
		if (fieldsVSDisplayNameMap == null) {
			fieldsVSDisplayNameMap=new HashMap();
			int start_index = 1;
			int end_index = 100;
			int row_count = 100;
			boolean hasMoreRows=false;
			do{
				JSONObject list_info = new JSONObject();
				JSONObject crit=RuleParser.getCriteriaObject("mandatory",true, 0);
				list_info.put("start_index", start_index);
				list_info.put("end_index", end_index);
				list_info.put("row_count", row_count);
				list_info.put("search_criteria", crit);
				APIRequest apiRequest=SDPAPIUtil.invokeListAPICall("release_closure_rule", list_info, null, null, true, false);
				if(apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
					JSONObject responseObj = apiRequest.er.getResultJSON(EntityOperation.GET);
					JSONArray closureFieldsArray=responseObj.optJSONArray(Entity.getByName("release_closure_rule").getPluralName());
					for(int i=0;i<closureFieldsArray.length();i++) {
						JSONObject closureJSON=(JSONObject) closureFieldsArray.get(i);
						fieldsVSDisplayNameMap.put(closureJSON.optString("column_name"),closureJSON.optString("display_name"));
					}
					hasMoreRows = responseObj.optJSONObject("list_info").optBoolean("has_more_rows");
					if(hasMoreRows){
						start_index=end_index + 1;
						end_index=end_index + row_count;
					}
				} else {
					hasMoreRows = false;
				}
			} while(hasMoreRows);
			ArrayList tableNames=new ArrayList();
			tableNames.add("ReleaseClosureRules");
			CacheUtil.addToCache(CLOSUREFIELDSVSDISPLAYNAME_MAPPING, fieldsVSDisplayNameMap, tableNames);
		} 
		
		return fieldsVSDisplayNameMap;
	}
	
	/**
	 * Same layout with no field marked mandatory.
	 */
	public JSONObject constructSectionJSON(List<String> fields,int sectionIndex) throws Exception {
		return constructSectionJSON(fields,sectionIndex,new ArrayList());
	}

	/**
	 * Places fields two per row with col_size 6. For example, three fields land at (1,1), (1,2)
	 * and (2,1). The section itself sits at row sectionIndex, column 1, is named "-1", is expanded
	 * and has two columns, and is built as a release_template bean.
	 */
	public JSONObject constructSectionJSON(List<String> fields,int sectionIndex,List<String> mandatoryFields) throws Exception {
		int row = 1;
		int col = 1;
		JSONArray layoutFields = new JSONArray();
		for (String field : fields) {
			JSONObject position = new JSONObject();
			position.put("row",row);
			position.put("col",col);
			position.put("col_size",6);
			position.put("row_size",1);
			JSONObject fieldJSON = new JSONObject();
			fieldJSON.put("position",position);
			fieldJSON.put("name",field);
			fieldJSON.put("mandatory",mandatoryFields.contains(field));
			layoutFields.put(fieldJSON);
			// Column 2 ends the row, so the next field starts a new row at column 1.
			if (col % 2 == 0) {
				row += 1;
				col = 1;
			} else {
				col += 1;
			}
		}
		JSONObject segPositionObj = new JSONObject();
		segPositionObj.put("row",sectionIndex);
		segPositionObj.put("col",1);
		EntityBeanObject layoutSectionJSON = EntityBeanObject.getNewBeanObject(Entity.getByName("release_template"));
		layoutSectionJSON.put("name","-1");
		layoutSectionJSON.put("collapsed_state","expanded");
		layoutSectionJSON.put("column_count","2");
		layoutSectionJSON.put("position",segPositionObj);
		layoutSectionJSON.put("fields",layoutFields);
		return layoutSectionJSON;
	}

	/**
	 * Reads status ids from the cached release_status DataObject. The stage filter and
	 * additionalCriteria are combined with AND when both are given, and either may be used alone.
	 */
	public ArrayList<Long> getReleaseStatuses(Long stageId, Criteria additionalCriteria) throws Exception {
		ArrayList<Long>statusIds=new ArrayList<>();
		CachedEntityHandler handlerInstance = (CachedEntityHandler) Entity.getByName("release_status").getHandlerInstance();
		DataObject statusDO = handlerInstance.getFromCache();
		Criteria statusCriteria=null;
		if(stageId!=null){
			statusCriteria = new Criteria(Column.getColumn("ReleaseStageBasedStatus","STAGEID"),stageId,QueryConstants.EQUAL);
		}
		if(additionalCriteria!=null){
			if(statusCriteria!=null) {
				statusCriteria = statusCriteria.and(additionalCriteria);
			}else{
				statusCriteria = additionalCriteria;
			}
		}
		statusDO.getRows("ReleaseStageBasedStatus",statusCriteria).forEachRemaining(row -> statusIds.add(row.getLong("STATUSID")));
		return statusIds;

	}

	/**
	 * Statuses of type Failed or Cancelled. A null stageId leaves the stage filter out.
	 */
	public ArrayList<Long> getAllRejectedStatuses(Long stageId) throws Exception {
		Criteria criteria=new Criteria(Column.getColumn("ReleaseStageBasedStatus","STATUSTYPE"), new String[]{"Failed", "Cancelled"}, QueryConstants.IN);
		return getReleaseStatuses(stageId,criteria);
	}

	/**
	 * Statuses of type Success, with the same stage handling as above.
	 */
	public ArrayList<Long> getAllApprovedStatuses(Long stageId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ReleaseStageBasedStatus","STATUSTYPE"),"Success",QueryConstants.EQUAL);
		return getReleaseStatuses(stageId,criteria);
	}

	/**
	 * Builds the stage rows array once and caches it under RELEASE_STAGE_JSON. An empty array is
	 * cached too when the cached DataObject is null or empty. Order follows the DataObject's row
	 * iteration.
	 */
	public JSONArray getAllReleaseStageDataFromCache() throws Exception {
		JSONArray releaseStageJSON = (JSONArray) CacheUtil.getFromCache("RELEASE_STAGE_JSON");
		if(releaseStageJSON==null) {
			releaseStageJSON = new JSONArray();
			Entity relStageEntity = Entity.getByName("release_stage");
			DataObject stageDO = ((CachedEntityHandler) relStageEntity.getHandlerInstance()).getFromCache();
			if(stageDO!=null && !stageDO.isEmpty()){
				Iterator it = stageDO.getRows("ReleaseStageDefinition");
				while (it.hasNext()) {
					Row stageRow = (Row) it.next();
					JSONObject stageObject = new JSONObject();
					stageObject.put("id", stageRow.get("STAGEID"));
					stageObject.put("name", stageRow.get("NAME"));
					stageObject.put("internal_name", stageRow.get("INTERNALNAME"));
					stageObject.put("stage_index", stageRow.get("STAGEINDEX"));
					releaseStageJSON.put(stageObject);
				}
			}
			CacheUtil.addToCache("RELEASE_STAGE_JSON",releaseStageJSON, Collections.singletonList("ReleaseStageDefinition"));
		}
		return releaseStageJSON;
	}
}
