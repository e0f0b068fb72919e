/*
 * Central permission checks for knowledge-base solutions: role checks for add, update and delete,
 * and visibility rules for viewing or forwarding a solution by user type. It also decides
 * self-approval, checks user-group availability, caches the technicians able to edit solutions and
 * validates input for an expire API call. Callers get a shared instance through getInstance, which
 * also sets the MessageUtil used to build authorization errors. Viewing rules combine a solution's
 * public flag and its approval status, compared with the Approved status ID. For requesters they
 * also apply the user-group check in checkSolutionAvailability4User.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

public class SolutionPermissionUtil
{

  private static Logger logger = Logger.getLogger(SolutionPermissionUtil.class.getName());
  /**
   * Shared instance, created lazily by getInstance. It is whatever
   * ServiceDeskUtil.getUtilClassInstance returns for SOLUTION_PERMISSION_UTIL, or a plain instance
   * of this class when that lookup gives null.
   */
  private static SolutionPermissionUtil solutionPermissionUtil = null;
  /**
   * Assigned only in getInstance, so checkIfUserAuthorized needs getInstance to have run before it
   * can throw an authorization error.
   */
  private static MessageUtil messageUtil = null;
    
  public static SolutionPermissionUtil getInstance() throws Exception
  {
    if (solutionPermissionUtil == null)
    {
      messageUtil = MessageUtil.getInstance();
      solutionPermissionUtil = (SolutionPermissionUtil)ServiceDeskUtil.getUtilClassInstance("SOLUTION_PERMISSION_UTIL", null);
      if(solutionPermissionUtil == null){
        solutionPermissionUtil = new SolutionPermissionUtil();
      }
    }

    return solutionPermissionUtil;
  }
  
  public void checkIfUserAuthorized(final String action) throws Exception
  {
    checkIfUserAuthorized(action, null);
  }
  
  /**
   * Throws the common authorization error when access is denied and returns normally otherwise.
   * Requesters asking for ViewSolution are refused when checkRequesterCanAccessSolution is false
   * and a user ID is present. Only AddSolution, UpdateSolution and DeleteSolution are then
   * role-checked, and any other action returns without a check. For example, UpdateSolution
   * requires the ModifySolutions role.
   */
  public void checkIfUserAuthorized(final String action, final Long solutionID) throws Exception
  {
    final Map actionToRoleMap = new HashMap();
    actionToRoleMap.put("AddSolution", "CreateSolutions");
    actionToRoleMap.put("UpdateSolution", "ModifySolutions");
    actionToRoleMap.put("DeleteSolution", "DeleteSolutions");
    
    final String utype = HdServiceDeskUtil.getInstance().getUserType();
    if ("ViewSolution".equals(action) && (utype != null && utype.equalsIgnoreCase("Requester"))) {
    	if(!SolutionUtil.getInstance().checkRequesterCanAccessSolution() && ServiceDeskUtil.getInstance().getUserId() != null){
    	throw messageUtil.constructSDException("sdp.common.operation.autherror");
    }}
    if (!actionToRoleMap.containsKey(action))
    {
      return;
    }

    if (!ServiceDeskUtil.getInstance().isUserContainsRole(actionToRoleMap.get(action).toString()))
    {
      throw messageUtil.constructSDException("sdp.common.operation.autherror");
    }
    return;
  }


  /**
   * Returns true only when a solution with this ID is both public and Approved, since all three
   * conditions sit in the query criteria; with no match it returns false. A non-numeric solutionID
   * throws NumberFormatException from new Long.
   */
  public Boolean isPublicSolution(String solutionID) throws Exception {
		SelectQuery solutionQuery = new SelectQueryImpl(Table.getTable("Solution"));
		Join solutionInfoJoin = new Join("Solution", "SolutionInfo", new String[] { "SOLUTIONID" }, new String[] { "SOLUTIONID" },
				"Solution", "SolutionInfo", QueryConstants.INNER_JOIN);
		solutionQuery.addJoin(solutionInfoJoin);

		solutionQuery.addSelectColumn(Column.getColumn("Solution", "*"));
		solutionQuery.addSelectColumn(Column.getColumn("SolutionInfo", "*"));
		Long approveStatus=SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved");
		Criteria  crit = new Criteria(Column.getColumn("SolutionInfo", "ISPUBLIC"), true, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("Solution", "STATUSID"), approveStatus, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), new Long(solutionID), QueryConstants.EQUAL));
		
		solutionQuery.setCriteria(crit);
		DataObject solutionDO = DataAccessUtil.getInstance().get(solutionQuery);
		if (solutionDO.containsTable("SolutionInfo")) {
			return (Boolean) solutionDO.getFirstValue("SolutionInfo", "ISPUBLIC");
		}
		return false;
	}

  /** Checks the permission for the Technician to approve his/her own Solution
   * using the global configuration available under Solution Approval section
   * Condition 1: Checks for the User should belong to "SolutionsApprove" role
   * Condition 2: Checks for the Global Configuration value. Set true for the parameter "SOLUTIONSELFAPPROVE" in configuration table
   * If both the condition satisfies then it returns true
   * else false
   * @param request
   * @return Boolean
   * @throws Exception
   */
  public Boolean getSolutionSelfApprove(SDRequestWrapper request) throws Exception{

	  String paramValue = null;

	  paramValue = 
		  GlobalConfigUtil.getInstance().getGlobalConfigValue("SOLUTIONSELFAPPROVE","SOLUTIONS_APPROVAL");
	  if(paramValue.equalsIgnoreCase("true") && ServiceDeskUtil.getInstance().isUserContainsRole("SolutionsApprove")){
		  return Boolean.TRUE;
	  }
	  return Boolean.FALSE;
  }
  
  /**
   * Loads the solution's form by ID and applies the form-based rule below.
   */
  public Boolean getSolutionSelfApprove(SDRequestWrapper request, Long solId) throws Exception{

	  SolutionForm solForm=SolutionUtil.getInstance().getSolutionDetails(solId);
      return getSolutionSelfApprove(request,solForm);
  }
  /**
   * Unlike the request-only overload, this lets a user with the SolutionsApprove role approve
   * whenever someone else last modified the solution, even with self-approval turned off. Example:
   * with self-approval set to false and current user 5 holding the role, lastModifiedBy 7 gives
   * TRUE and lastModifiedBy 5 gives FALSE. Without the role the result is always FALSE.
   */
  public Boolean getSolutionSelfApprove(SDRequestWrapper request,SolutionForm solForm) throws Exception{

	  String paramValue = null;
	  String hasApproveRole=null;
	  Long lastModifiedBy=null;
	  
	  hasApproveRole=ServiceDeskUtil.getInstance().isUserContainsRole("SolutionsApprove")+"";
    
    lastModifiedBy=solForm.getLastModifiedBy();

	  paramValue = 
		  GlobalConfigUtil.getInstance().getGlobalConfigValue("SOLUTIONSELFAPPROVE","SOLUTIONS_APPROVAL");
		if(hasApproveRole.equalsIgnoreCase("true")
				&& paramValue.equalsIgnoreCase("true")) {
			  return Boolean.TRUE;
		} else if(hasApproveRole.equalsIgnoreCase("true") && !lastModifiedBy.equals(HdServiceDeskUtil.getInstance().getUserId())) {
		  return Boolean.TRUE;
		}
	  
	  return Boolean.FALSE;
  }


  /**
   * Grants only the ViewSolutions action, and only for a form that has a solution ID; every other
   * case returns false. With no user type, the solution must be public and approved. Requesters
   * also need the solution to have no user groups, or to pass checkSolutionAvailability4User.
   * Technicians need only the ViewSolutions role.
   */
  public Boolean isUserPermitted(String action,SolutionForm solForm) throws Exception {
	  String utype = HdServiceDeskUtil.getInstance().getUserType();
	  Boolean returnValue = false;
	  Boolean isPublic = false;

	  Long solutionID = solForm.getSolutionID();
	  
	  if(solutionID!=null)
	  { 
		  isPublic = solForm.getIsPublic();
		  if ("ViewSolutions".equals(action)) {

			  if (utype == null) {
				  if (isPublic && Objects.equals(solForm.getApprovalStatusID(), SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved"))) {
					  returnValue = true;
				  }

			  } else if (utype != null && utype.equalsIgnoreCase("Requester")) {
				   if(isPublic && Objects.equals(solForm.getApprovalStatusID(), SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved"))) {
					
					  if (!(solForm.getHasSolutionHaveUG())) {
						  returnValue = true;
						  
					   }
					   else{
						   if((checkSolutionAvailability4User(solutionID))){
							   returnValue = true;
						   }
					   }
				   } 

			  } else if (utype != null && utype.equalsIgnoreCase("Technician")) {

				  returnValue = HdServiceDeskUtil.getInstance().isUserContainsRole(
				    "ViewSolutions");

			  }

		  }

	  }

	  return returnValue;

  }
  
  
  /**
   * Applies the same requester and technician rules as isUserPermitted, but reads the public flag,
   * status and user-group flag from the database instead of a form. A null user type is not
   * granted here. Missing ISPUBLIC or HAS_USER_GROUP values count as false through
   * Boolean.TRUE.equals.
   */
  public Boolean isUserPermittedForSolutionForward(Long solutionID) throws Exception {
	  String utype = HdServiceDeskUtil.getInstance().getUserType();
	  Boolean returnValue = false;

	  Boolean isPublic = false;
	  
	  if(solutionID!=null)
	  {	 
			SelectQuery solutionQuery = new SelectQueryImpl(Table.getTable("Solution"));
			Join solutionInfoJoin = new Join("Solution", "SolutionInfo", new String[] { "SOLUTIONID" }, new String[] { "SOLUTIONID" },
					"Solution", "SolutionInfo", QueryConstants.INNER_JOIN);
			solutionQuery.addJoin(solutionInfoJoin);

			solutionQuery.addSelectColumn(Column.getColumn("Solution", "*"));
			solutionQuery.addSelectColumn(Column.getColumn("SolutionInfo", "*"));
			Criteria  crit = new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), solutionID, QueryConstants.EQUAL);
			
			solutionQuery.setCriteria(crit);
			DataObject solutionDO = DataAccessUtil.getInstance().get(solutionQuery);		  
			 isPublic = Boolean.TRUE.equals(solutionDO.getFirstValue("SolutionInfo","ISPUBLIC"));
			 Long solnApprovalStatusID = (Long)solutionDO.getFirstValue("Solution","STATUSID");
			 boolean hasUserGroup = Boolean.TRUE.equals(solutionDO.getFirstValue("SolutionInfo","HAS_USER_GROUP"));
			 
		  if (utype != null && utype.equalsIgnoreCase("Requester")) {
			   if(isPublic && Objects.equals(solnApprovalStatusID, SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved"))) {
				
				  if (!hasUserGroup) {
					  returnValue = true;
					  
				   }
				   else{
					   if((checkSolutionAvailability4User(solutionID))){
						   returnValue = true;
					   }
				   }
			   } 

		  } else if (utype != null && utype.equalsIgnoreCase("Technician")) {

			  returnValue = HdServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions");

		  }

	  }

	  return returnValue;

  }

  
  
  
  /**
   * Builds, without running it, a subquery that selects SOLUTIONID from SolutionUGMapping for any
   * of the given user group IDs. It is returned as a DerivedColumn named SolutionID.
   */
  public DerivedColumn getUserPermittedSolutions(ArrayList usergps) throws Exception{
	  SelectQuery solutionQuery = new SelectQueryImpl(Table.getTable("SolutionUGMapping"));
		solutionQuery.addSelectColumn(Column.getColumn("SolutionUGMapping", "SOLUTIONID"));
		Criteria userGroupCrit = new Criteria(Column.getColumn("SolutionUGMapping", "USERGROUPID"), usergps.toArray(), QueryConstants.IN);
		solutionQuery.setCriteria(userGroupCrit);
		return new DerivedColumn("SolutionID", solutionQuery);
  }
  
  /**
   * Checks whether the logged-in user's groups overlap the user groups selected for this solution.
   */
  protected boolean checkSolutionAvailability4User(Long solID) throws Exception{
		boolean isAvailable= Boolean.FALSE;
		ArrayList usergp = UserGroupUtil.getInstance().getUserGroupsForLoggedInUser();
		TreeMap selectedUserGroups = null;
		// MSP or SCP setups read the selected groups through the edit variant of the lookup.
		if(ServiceDeskUtil.isMSPOrSCP()){
        	selectedUserGroups = UserGroupUtil.getInstance().getSelectedUserGroupsList(solID,"Solution","edit");
        }else{
		    selectedUserGroups = UserGroupUtil.getInstance().getSelectedUserGroupsList(solID,"Solution");
        }
	        // With no groups selected the solution is open, except under an SCP license, where it
	        // is closed.
	        if(selectedUserGroups.size() == 0)
			{
	        	 isAvailable = Boolean.TRUE;
					if (ServiceDeskUtil.isSCPLicense()) {
						isAvailable = Boolean.FALSE;
					}
			}
	        else{
	        	 Set set = selectedUserGroups.entrySet();
	        	 Iterator iterator = set.iterator();
	        	 while(iterator.hasNext()) {
	        	       Map.Entry entry = (Map.Entry)iterator.next();
	        	       // Keys of the selected-groups map are string IDs, parsed to Long before
	        	       // matching the user's group list. Example: selected keys 3 and 8 with user
	        	       // groups [8] give true, while user groups [5] give false.
	        	       Long ugID=new Long((String)entry.getKey());
	        	       		if(usergp.contains(ugID)){
	        	       			isAvailable= Boolean.TRUE;
	        	       		}
	        	 }
	        }
	                    	    
	           return isAvailable;
	}
  
  /**
   * Returns the technicians holding ModifySolutions, keyed by user ID with their basic details, in
   * the order getAllTechBasicDetails yields them. The map is built only on a cache miss and then
   * stored under SOLUTION_EDIT_TECH_MAP.
   */
  public LinkedHashMap getTechniciansWithSolutionEditPermission() throws Exception{
	  	
	  	LinkedHashMap<Long,HashMap> solEditTechnicianMap = (LinkedHashMap<Long,HashMap>)CacheUtil.getFromCache("SOLUTION_EDIT_TECH_MAP");
	  	if(solEditTechnicianMap == null){
	  		solEditTechnicianMap = new LinkedHashMap<Long,HashMap>();
		 		    LinkedHashMap<Long,HashMap> tech = ServiceDeskUtil.getInstance().getAllTechBasicDetails();
		 		    Iterator<Long> itr = tech.keySet().iterator();
		 		    Long id;
		 		    while(itr.hasNext()){
		 		    	id = itr.next();
		 		    	if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifySolutions", id)){
		 		    		solEditTechnicianMap.put(id, tech.get(id));
		 		    	}
		 		    }
		 		   // Cache entry is tied to the user and role tables below
	  	    List tableList = new ArrayList(5);
		    tableList.add("AaaUser"); tableList.add("AaaAuthorizedRole");tableList.add("SDAuthorizedRole");tableList.add("PortalTechnicians");
		    tableList.add("AaaRole"); tableList.add("AaaImpliedRole");
		    CacheUtil.addToCache("SOLUTION_EDIT_TECH_MAP", solEditTechnicianMap, tableList);
	  	}
	 
	// Returns a shallow copy, so callers can add or remove entries without changing the cached
	// map, though the inner detail maps are still shared.
	return (LinkedHashMap)solEditTechnicianMap.clone();
  }
  
  /**
   * Rejects the call unless its input JSON has a solution object whose operation_comment is
   * non-blank after trimming. Missing JSON, a missing solution key, a missing comment and a blank
   * comment all throw the same SDPAPIException code. Example: an operation_comment of three spaces
   * trims to empty and throws.
   */
  public void checkExpireCallHaveComments(APIRequest apiRequest)throws SDPAPIException{
		if(apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.getInputJSON().has("solution")){
			if(apiRequest.inputData.getInputJSON().getJSONObject("solution").has("operation_comment")){
				if("".equals(apiRequest.inputData.getInputJSON().getJSONObject("solution").getString("operation_comment").trim())){
					throw new SDPAPIException(4012);
				}
			}
			else{
				throw new SDPAPIException(4012);
			}
		}
		else{
			throw new SDPAPIException(4012);
		}
	}
  	
}
