/*
 * Serves the AJAX calls behind the Zia prediction settings and suggestion screens. It picks a
 * branch from the "command" request parameter and answers each call with a small JSON body. GET
 * returns a prediction for posted text, or the display data for one action. POST toggles a
 * prediction action, records a technician's verdict on an earlier prediction, saves or restores
 * training data, handles suggestion discard and remind-later, and switches the bot on or off. Most
 * branches hand the real work to AIUtil, ZiaOperationHandler and AIModuleDAO, and write an admin
 * audit entry after a change. The two verification helpers at the bottom check role and record
 * scoping, stamp the prediction row once, and return a map that doPost uses for history,
 * notification and the reply.
 */
package com.calvodex.servicedesk.sdpai.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.utils.AIConfigUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpai.utils.TrainingScheduler;
import com.calvodex.servicedesk.sdpai.utils.ZiaOperationHandler;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Holds no per-request fields, only the static logger. Every branch reads its inputs from request
 * parameters and from the user and portal bound to the current thread.
 */
public class AIAjaxServlet extends HttpServlet {
	
	private static Logger logger = Logger.getLogger(AIAjaxServlet.class.getName());
    
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {    	
        String commandStr = request.getParameter("command");
        logger.log(Level.INFO, "command in doget::"+commandStr);
        // The null check on commandStr comes first, so a request with no command never reaches
        // equalsIgnoreCase and goes to the fallback branch.
        if (commandStr != null && commandStr.equalsIgnoreCase("getQueryResult")) {
            try {
            	 // This branch builds its labels from a bundle made for the current user id. The
            	 // fallback branch builds its bundle from the request instead.
            	 SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            	 logger.log(Level.INFO, "inside getQueryresult");
            	 response.setContentType("text/plain");
            	 response.setCharacterEncoding("UTF-8");
                 String queryStr = request.getParameter("testdata");
                 String actionName = request.getParameter("action");
    			 // No query is sent until the AI configurations are initialized. Until then the
    			 // else branch returns the prerequisite message with status failure.
    			 if(AIUtil.isAIConfigurationsInitialized()){	
	    			 QueryParameter qrParam = new QueryParameter(); 
	    			 qrParam.setQueryString(queryStr).setActionName(actionName);
	    			 // The handler's reply must carry a "prediction" string. If the key is
	    			 // missing, getString throws, and the catch prints a bare failure status.
	    			 String prediction = ZiaOperationHandler.getInstance().queryData(qrParam).getString("prediction");
	    			 // Raw model labels are turned into display text. For approval, Approve and
	    			 // Reject map to the purchase status labels. For reopen, Reopen and Retain
	    			 // Closure map to the reopen labels. Any other label becomes the unknown
	    			 // label. Any other action name passes the raw prediction through unchanged,
	    			 // and a null action name throws here and ends in the catch.
	    			 if(actionName.equalsIgnoreCase("approvalprediction")){
	    				 if(prediction.equalsIgnoreCase("Approve")){
	    					 prediction = bnd.getString("sdp.purchase.status.approved");
	         			}else if(prediction.equalsIgnoreCase("Reject")){
	         				 prediction = bnd.getString("sdp.purchase.status.rejected");
	         			}else{
	         				prediction = bnd.getString("zia.prediction.unknown");
	         			}
	    			 }else if(actionName.equalsIgnoreCase("reopenprediction")){
	    				 if(prediction.equalsIgnoreCase("Reopen")){
	        				 prediction = bnd.getString("zia.reopen.label");
	        			 }else if(prediction.equalsIgnoreCase("Retain Closure")){
	        				 prediction = bnd.getString("zia.notreopen.label");
	        			 }else{
	        				prediction = bnd.getString("zia.prediction.unknown");
	        			 }
	    			 }
	    			 PrintWriter out = response.getWriter();
	                 // A successful reply carries the display text under the key "action", not
	                 // under "prediction".
	                 out.print("{\"status\" :\"success\", \"action\":\""+prediction+"\"}");
	                 return;
    			 }else{
    				 JSONObject status = new JSONObject();
                	 status.put("status","failure");
                	 status.put("message",bnd.getString("zia.prerequisite.enable.msg"));
		    		 PrintWriter out = response.getWriter();
		    	     out.print(status);
		    	     out.close();
		    	     return;
    			 }			 
            } catch (Exception e) {
                e.printStackTrace();				
                // A failure after getWriter has already been used still writes to the same writer,
                // so the client gets only {"status":"failure"}.
                response.getWriter().print(new JSONObject().put("status", "failure"));
            }
        }else  if (commandStr != null && commandStr.equalsIgnoreCase("getData")) {
            try { 
            	logger.log(Level.INFO, "inside getdata");
            	response.setContentType("text/json");
            	// The Content-disposition header marks the JSON as a named attachment. The other
            	// JSON replies in this servlet set the same header with their own file names.
            	response.setHeader("Content-disposition", "attachment; filename=prediction_data.json");
				response.setCharacterEncoding("UTF-8");
				String actionName = request.getParameter("action"); 
				// This flag is returned to the client as not_yet_enabled, so the screen can tell
				// an action that has never been switched on.
				Boolean isNotYetEnabled = AIUtil.isZiaActionNotYetEnabled(actionName);
				// isBalanced defaults to true. Approval reads BALANCED_APPROVAL and every other
				// action reads BALANCED_REOPEN, and a property only counts once it is present.
				// Boolean.valueOf gives true only for "true" in any case, so a stored "false" or
				// "yes" gives false.
				Boolean isBalanced = true;
				if(actionName.equalsIgnoreCase("approvalprediction")){
					if(AIUtil.getAIProperty("BALANCED_APPROVAL") != null){
						isBalanced = Boolean.valueOf(AIUtil.getAIProperty("BALANCED_APPROVAL"));
					}
				}else if(AIUtil.getAIProperty("BALANCED_REOPEN") != null){
					isBalanced = Boolean.valueOf(AIUtil.getAIProperty("BALANCED_REOPEN"));
				}
				// The object from getDataToDisplay becomes the reply itself, with status,
				// not_yet_enabled and is_balanced added on top of whatever keys it already holds.
				JSONObject dataJSON = AIUtil.getDataToDisplay(actionName);
            	logger.log(Level.FINE, "datajson::"+dataJSON);
				dataJSON.put("status","success");
				dataJSON.put("not_yet_enabled",isNotYetEnabled);
				dataJSON.put("is_balanced",isBalanced);
		    	PrintWriter out = response.getWriter();
		    	out.print(dataJSON);
		    	out.close(); 
            } catch (Exception e) {
                e.printStackTrace();				
                response.getWriter().print(new JSONObject().put("status", "failure"));
            }
        }else{ 
        	// Any exception in this fallback is swallowed, so the client may get an empty body.
        	try{
        	   response.setContentType("text/json");
        	   response.setHeader("Content-disposition", "attachment; filename=invalid_operation_data.json");
			   response.setCharacterEncoding("UTF-8");
        	   SDResourceBundle bnd = new SDResourceBundle(request);
        	   JSONObject status = new JSONObject();
        	   status.put("status","failure");
        	   status.put("message",bnd.getString("sdp.api.errormessage.operation.notsupported"));
	    	   PrintWriter out = response.getWriter();
	    	   out.print(status);
	    	   out.close();			    		   
        	}catch(Exception e){}		    	
        }
    }  
    

    
    /**
     * Dispatches on command just as doGet does. Each branch sets its own content type, writes its
     * reply and closes the writer itself.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	String commandStr = request.getParameter("command");    	
    	 logger.log(Level.INFO,"in AIAjaxServlet doPost command: "+commandStr);
        // updatePrediction flips the ACTION_ENABLED flag of one AI module. When switching on, it
        // may also start training or schedule it. It replies with status success, warning or
        // failure and a localized message.
        if (commandStr != null && commandStr.equalsIgnoreCase("updatePrediction")) {
            try {
            	TrainingParameter trParams = new TrainingParameter();
            	logger.log(Level.INFO,"inside prediction edit");
            	// This command reads the action from "actionname", while the other POST commands
            	// read it from "action". Null positive and negative sets mean no data edited by
            	// the user goes into any training started here.
            	String actionName = request.getParameter("actionname");   	
        		trParams.setActionName(actionName).setPositiveJSON(null).setNegativeJSON(null);
            	// Both flags are read before the module row is changed, so they describe the state
            	// before this toggle.
            	Boolean notYetEnabled = AIUtil.isZiaActionNotYetEnabled(actionName);
            	Boolean noBackupModel = AIUtil.isBackupModelNotAvailable(actionName);
            	SDResourceBundle bnd = new SDResourceBundle(request);
            	Long moduleId = null,portalId = null;
            	String action = "" ,succMsg = "", displayName= "", status = "success";
            	// The module is looked up by ACTIONNAME. If no row matches, nothing is written and
            	// the client gets an empty body.
            	Criteria modCri = new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), actionName, QueryConstants.EQUAL);
            	DataObject moduleDO = ResourcesUtil.getInstance().get("AI_Module",modCri);
            	if(!moduleDO.isEmpty()){
            		Row modRow = moduleDO.getFirstRow("AI_Module");
            		moduleId = (Long)modRow.get("MODULEID");
            		portalId = (Long)modRow.get("HELPDESKID");
            		Boolean isEnabled = (Boolean)modRow.get("ACTION_ENABLED");
            		// On a retired or license-expired portal nothing is toggled, no audit is
            		// written, and the client gets the restricted-portal message with status
            		// failure.
            		if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalId)) {
            			// A null ACTION_ENABLED would throw while unboxing. The catch below only
            			// prints the stack trace, so the client would get no reply body.
            			if(isEnabled){
                			modRow.set("ACTION_ENABLED",false);
                			moduleDO.updateRow(modRow);
                			// The disable is saved before labels and messages are built. A later
                			// error in this branch cannot undo it.
                			ResourcesUtil.getInstance().update(moduleDO);
    						action = "prediction_disabled";
            				// Only approval has an extra side effect on disable: it turns off its
            				// acknowledgement notification. The display name picks the label for
            				// approval, reopen or category, and every other action uses the
            				// template label.
            				if("approvalprediction".equalsIgnoreCase(actionName)){
    							displayName = bnd.getString("zia.approval.label");
    							AIUtil.disableApprovalAcknowledgementNotification();
    						}else if("reopenprediction".equalsIgnoreCase(actionName)){
    							displayName = bnd.getString("zia.reopen.label");
    						}else if("categoryprediction".equalsIgnoreCase(actionName)){
    							displayName = bnd.getString("zia.category.label");
    						}else{
    							displayName = bnd.getString("zia.template.label");
    						}
                			succMsg = bnd.getString("ziaconfig.prediction.disabled",new Object[]{displayName}); 
                		}else{
                			// Enabling needs initialized AI configurations. If they are missing,
                			// the flag is not changed and action stays empty, so the audit entry
                			// below is still written with an empty operation.
                			if(!AIUtil.isAIConfigurationsInitialized()){
                				status = "failure";
                    			succMsg = bnd.getString("zia.prerequisite.enable.msg"); 
                			}else{
                				AIModule aiModule = AIModuleDAO.getInstance().getModule(moduleId);
                        		modRow.set("ACTION_ENABLED",true);
                        		moduleDO.updateRow(modRow);
                        		ResourcesUtil.getInstance().update(moduleDO);
								Long minLimit = 0L;
                				// For approval and reopen, training only starts when the action
                				// has never been enabled or has no backup model; otherwise
                				// re-enabling only flips the flag. With a missing backup model,
                				// reopen trains with the initial-training flag set to false, while
                				// approval keeps it true.
                				if(aiModule.getAction().equalsIgnoreCase("approvalprediction") || aiModule.getAction().equalsIgnoreCase("reopenprediction")){
                                	if(notYetEnabled){
         								logger.log(Level.INFO,"Training not yet enabled.Start to train default data");
             							trParams.setInitialTraining(true).setAimodule(aiModule).setOperation("create").setUserID(HdServiceDeskUtil.getInstance().getUserId());
             							ZiaOperationHandler.getInstance().trainData(trParams); 	
                                	}else if(noBackupModel){
    									logger.log(Level.INFO,"Trained model is not available. Start to train default/custom model"); 
    									trParams.setInitialTraining(true).setAimodule(aiModule).setOperation("create").setUserID(HdServiceDeskUtil.getInstance().getUserId());
    									if(aiModule.getAction().equalsIgnoreCase("reopenprediction")){
    										trParams.setInitialTraining(false);
                                		}
    									ZiaOperationHandler.getInstance().trainData(trParams); 	
    								}
                            	}else{
                            		// Every other action, such as category or template, builds its
                            		// training set now. A failure status means too little data:
                            		// the reply becomes a warning quoting minLimit, and the daily
                            		// update schedule is added only on a first enable. On success
                            		// a user training schedule is added for the module's job, if
                            		// it has one, and the status becomes success-notify.
                            		trParams.setAimodule(aiModule).setOperation("create").setUserID(HdServiceDeskUtil.getInstance().getUserId());		                            		
                            		JSONObject result = AIUtil.getTrainingDataset(trParams,false);
	            					if(result.getString("status").equals("failure")){
	            						if(notYetEnabled){
	            							TrainingScheduler.addAIDailyUpdateSchedule();
	            						}
	            						status = "warning";
	            						minLimit = result.getLong("minLimit"); 
	            					 }else{
	            					    Long jobId = AIUtil.getTrainingJobID(moduleId);
	            					    if(jobId != null) {
	            					    	AIConfigUtil.addTrainingSchedule(jobId,"AIUserTrainingSchedule");
	            					    }
	            					    status = "success-notify";
	            					 }
                            	}  
                				action = "prediction_enabled";
                				if("approvalprediction".equalsIgnoreCase(actionName)){
        							displayName = bnd.getString("zia.approval.label");
        						}else if("reopenprediction".equalsIgnoreCase(actionName)){
        							displayName = bnd.getString("zia.reopen.label");
        						}else if("categoryprediction".equalsIgnoreCase(actionName)){
        							displayName = bnd.getString("zia.category.label");
        						}else{
        							displayName = bnd.getString("zia.template.label");
        						} 
                				// The message follows the status. A warning formats the display
                				// name with minLimit, for example the category label and 50.
                				// success-notify is reported to the client as plain success with
                				// the notify text, so the client only ever sees success, warning
                				// or failure.
                				if("warning".equals(status)){
            						succMsg = bnd.getString("zia.training.warning",new Object[]{displayName, minLimit}); 
                				}else if("success-notify".equals(status)){
									succMsg = bnd.getString("zia.training.notify",new Object[]{displayName});
									status = "success";
								}else{
                    				succMsg = bnd.getString("ziaconfig.prediction.enabled",new Object[]{displayName}); 
                				}
                			}
                		}
            			// The audit entry is written for enable, disable and the prerequisite
            			// failure alike. Its operation is whatever action holds at this point.
            			HashMap<String, Object> auditMap = new HashMap<String, Object>();
						auditMap.put("entityId", moduleId);
						auditMap.put("module", "ziaconfigurations");
						auditMap.put("operation",action);
						AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(null, null, auditMap);
                	}else{
    					succMsg = bnd.getString("mdh.restricted.portals.cud.msg");
            			status = "failure";
    				}
            		// The reply is written only inside the found-module branch.
            		response.setContentType("text/json");
                	response.setHeader("Content-disposition", "attachment; filename=prediction_action.json");
              	    PrintWriter out = response.getWriter();
            	    JSONObject responseJSON = new JSONObject();
            	    responseJSON.put("status",status);
            	    responseJSON.put("message",succMsg);
                    out.print(responseJSON);
                    out.close(); 
                }
		    } catch (Exception e) {
                // An exception here is only logged, so the client gets no body.
                e.printStackTrace();
            }
        }else if (commandStr != null && commandStr.equalsIgnoreCase("updateUnknownVerification")) {
        	try { 
        		logger.log(Level.INFO,"inside updateunknown verification");
        		SDResourceBundle bnd = new SDResourceBundle(request);
        		JSONObject verifiedJSON = new JSONObject();
        		String prediction = "";
        		response.setContentType("text/json");
        		response.setCharacterEncoding("UTF-8");
        		response.setHeader("Content-disposition", "attachment; filename=unknown_verification.json");
                String verifiedAs = request.getParameter("verifiedas");
                // A missing or non-numeric ziaid throws NumberFormatException, and the catch
                // prints a bare failure status.
                Long ziaId = Long.valueOf(request.getParameter("ziaid"));
                String fromModule = request.getParameter("frommodule");
                String action = request.getParameter("action");                		
        		// Any action other than approval or reopen leaves verifiedJSON as an empty object.
        		// getString("msg") below then throws, and the catch prints failure.
        		if("approvalprediction".equalsIgnoreCase(action)){                			
        			verifiedJSON = addApprovalVerification(ziaId, verifiedAs);                			
        		}else if("reopenprediction".equalsIgnoreCase(action)){
        			verifiedJSON = addReopenVerification(ziaId, verifiedAs);                			
        		}                			
		    	// Only a fresh success writes history and sends a notification. An unauthorized or
		    	// alreadyverified result just passes its msg and statusmsg back. When the helper
		    	// finds no prediction row it returns null; that skips this block, and the
		    	// getString call below then throws into the catch.
		    	if(verifiedJSON != null && verifiedJSON.getString("statusmsg").equals("success")){
		    		if(verifiedJSON.getString("prediction").equalsIgnoreCase("Approve")){
						prediction = bnd.getString("sdp.purchase.status.approved");
					}
					else if(verifiedJSON.getString("prediction").equalsIgnoreCase("Reject")){
						prediction = bnd.getString("sdp.purchase.status.rejected");
					}
					else if(verifiedJSON.getString("prediction").equalsIgnoreCase("Reopen")){
						prediction = bnd.getString("zia.reopen.label");
					}
					else if(verifiedJSON.getString("prediction").equalsIgnoreCase("Retain Closure")){
						prediction = bnd.getString("zia.notreopen.label");
					}
					else{
						prediction = bnd.getString("zia.prediction.unknown");
					}
					// Here any value other than "valid", ignoring case, gets the
					// invalid-prediction label. The helper sets ISVALID to false only for exactly
					// "invalid".
					if(verifiedAs.equalsIgnoreCase("valid")){
						verifiedAs= bnd.getString("zia.history.validprediction");
					}else{
						verifiedAs= bnd.getString("zia.history.invalidprediction");
					}
					JSONObject appHistoryJSON = new JSONObject();
					appHistoryJSON.put("module", verifiedJSON.getString("module"));
					appHistoryJSON.put("entityid", verifiedJSON.getLong("entityid"));
					appHistoryJSON.put("mailcontent", verifiedJSON.getString("content"));
					appHistoryJSON.put("prediction", prediction);
					appHistoryJSON.put("verifiedas", verifiedAs);
					// The history entry uses the operation APPROVAL_VERIFIED for both approval and
					// reopen predictions.
					appHistoryJSON.put("operation", "APPROVAL_VERIFIED");
					AIUtil.updateVerificationHistory(appHistoryJSON);
					
					JSONObject messageJson = new JSONObject();					
					messageJson.put("entityid", verifiedJSON.getLong("entityid"));						
					messageJson.put("module", verifiedJSON.getString("module"));
					// The notification carries the raw ziaid parameter string and the frommodule
					// value, so the client can find the suggestion that was acted on.
					messageJson.put("zia_approval_id", request.getParameter("ziaid"));
					messageJson.put("from_module", fromModule);
					messageJson.put("action", action);					    		    					
					AIUtil.sendNotificationToLoggedInTech(messageJson, "zia_action_verify");					    	
		    	}
		    	JSONObject responseJSON = new JSONObject();
            	responseJSON.put("message",verifiedJSON.getString("msg"));
            	responseJSON.put("status",verifiedJSON.getString("statusmsg"));
		    	PrintWriter out = response.getWriter();
		    	out.print(responseJSON);
		    	out.close(); 
            } catch (Exception e) {
                e.printStackTrace();				
                response.getWriter().print(new JSONObject().put("status", "failure"));
            }
        }else if (commandStr != null && commandStr.equalsIgnoreCase("updateTechVerification")) {
        	try { 
        		logger.log(Level.INFO,"inside updatetech verification");
        		SDResourceBundle bnd = new SDResourceBundle(request);
        		JSONObject verifiedJSON = new JSONObject();
        		String prediction = "";
        		response.setContentType("text/json");
        		response.setHeader("Content-disposition", "attachment; filename=tech_verification.json");
				response.setCharacterEncoding("UTF-8");
                String verifiedAs = request.getParameter("verifiedas");
                Long ziaId = Long.valueOf(request.getParameter("ziaid"));
                String fromModule = request.getParameter("frommodule");
                String action = request.getParameter("action");                		
        		if("approvalprediction".equalsIgnoreCase(action)){                			
        			verifiedJSON = addApprovalVerification(ziaId, verifiedAs);                			
        		}else if("reopenprediction".equalsIgnoreCase(action)){
        			verifiedJSON = addReopenVerification(ziaId, verifiedAs);                			
        		}                			
		    	// The same rule applies here: history and notification happen only on a fresh
		    	// success, and a null or empty result ends in the catch.
		    	if(verifiedJSON != null && verifiedJSON.getString("statusmsg").equals("success")){
		    		if(verifiedJSON.getString("prediction").equalsIgnoreCase("Approve")){
						prediction = bnd.getString("sdp.purchase.status.approved");
					}
					else if(verifiedJSON.getString("prediction").equalsIgnoreCase("Reject")){
						prediction = bnd.getString("sdp.purchase.status.rejected");
					}
					else if(verifiedJSON.getString("prediction").equalsIgnoreCase("Reopen")){
						prediction = bnd.getString("zia.reopen.label");
					}
					else if(verifiedJSON.getString("prediction").equalsIgnoreCase("Retain Closure")){
						prediction = bnd.getString("zia.notreopen.label");
					}
					else{
						prediction = bnd.getString("zia.prediction.unknown");
					}
					if(verifiedAs.equalsIgnoreCase("valid")){
						verifiedAs= bnd.getString("zia.history.validprediction");
					}else{
						verifiedAs= bnd.getString("zia.history.invalidprediction");
					}
					JSONObject appHistoryJSON = new JSONObject();
					appHistoryJSON.put("module", verifiedJSON.getString("module"));
					appHistoryJSON.put("entityid", verifiedJSON.getLong("entityid"));
					appHistoryJSON.put("mailcontent", verifiedJSON.getString("content"));
					appHistoryJSON.put("prediction", prediction);
					appHistoryJSON.put("verifiedas", verifiedAs);
					appHistoryJSON.put("operation", "APPROVAL_VERIFIED");
					AIUtil.updateVerificationHistory(appHistoryJSON);
					
					JSONObject messageJson = new JSONObject();					
					messageJson.put("entityid", verifiedJSON.getLong("entityid"));						
					messageJson.put("module", verifiedJSON.getString("module"));
					messageJson.put("zia_approval_id", request.getParameter("ziaid"));
					messageJson.put("from_module", fromModule);
					messageJson.put("action", action);					    		    					
					AIUtil.sendNotificationToLoggedInTech(messageJson, "zia_action_verify");					    	
		    	}
		    	JSONObject responseJSON = new JSONObject();
            	responseJSON.put("message",verifiedJSON.getString("msg"));
            	responseJSON.put("status",verifiedJSON.getString("statusmsg"));
		    	PrintWriter out = response.getWriter();
		    	out.print(responseJSON);
		    	out.close(); 
            } catch (Exception e) {
                e.printStackTrace();				
                response.getWriter().print(new JSONObject().put("status", "failure"));
            }
        }else if (commandStr != null && commandStr.equalsIgnoreCase("getModifiedData")) {
            try { 
            	TrainingParameter trParams = new TrainingParameter();
            	logger.log(Level.INFO,"inside appdata ::");
            	response.setContentType("text/json");
            	response.setHeader("Content-disposition", "attachment; filename=modified_data.json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				JSONObject resultObj = new JSONObject();
				String message ="";
				String action = request.getParameter("action");   
        		trParams.setActionName(action).setPositiveJSON(null).setNegativeJSON(null);
				SDResourceBundle bnd = new SDResourceBundle(request);
				if(AIUtil.isAIConfigurationsInitialized()){
					 String successMsg = bnd.getString("approval.imbalaceddata.msg");
					 // The approval module from "general" is the default. Only the exact string
					 // reopenprediction swaps in the request reopen module and its imbalance
					 // message, so any other action is handled with the approval module.
					 AIModule aiModule = AIModuleDAO.getInstance().getModule("general", "approvalprediction");
					 if("reopenprediction".equals(action)){
						 aiModule = AIModuleDAO.getInstance().getModule("request", "reopenprediction");
						 successMsg = bnd.getString("reopen.imbalaceddata.msg");
					 }
					// The portal comes from the thread-local helpdesk, not from the module row as
					// in updatePrediction.
					Long portalId = MDHThreadLocal.getHelpdesk();					 	
					Boolean notYetEnabled = AIUtil.isZiaActionNotYetEnabled(action);                	
					if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalId)) {
						  // Before the edits are saved, a model is made to exist, using the same
						  // rules as the enable path of updatePrediction. A never-enabled action
						  // gets initial training and the trained message; a missing backup model
						  // triggers training, with the initial flag false for reopen.
						  if(notYetEnabled){
								trParams.setInitialTraining(true).setAimodule(aiModule).setOperation("create").setUserID(HdServiceDeskUtil.getInstance().getUserId());
								ZiaOperationHandler.getInstance().trainData(trParams); 
								message = bnd.getString("zia.data.trained");
					      }else if(AIUtil.isBackupModelNotAvailable(action)){								
								trParams.setInitialTraining(true).setAimodule(aiModule).setOperation("create").setUserID(HdServiceDeskUtil.getInstance().getUserId());
								if(aiModule.getAction().equalsIgnoreCase("reopenprediction")){
									trParams.setInitialTraining(false);
		                    	}
								ZiaOperationHandler.getInstance().trainData(trParams); 
						  }
						  JSONObject positiveJSON = new JSONObject();
							JSONObject negativeJSON = new JSONObject();
							JSONObject newData = new JSONObject();
	    					// Each set arrives as one newline-separated string, and the two counts
	    					// say how many leading lines to skip. A missing parameter throws, and
	    					// the catch prints failure.
	    					String[] positiveData = request.getParameter("positiveData").split("\n");
	    					String[] negativeData = request.getParameter("negativeData").split("\n");
	    					Long positiveCount = new Long(request.getParameter("positiveCount"));
	    					Long negativeCount = new Long(request.getParameter("negativeCount"));
	    					// Reopen ignores the posted counts and sets them to zero, so every
	    					// non-blank reopen line is kept.
	    					if(action.equalsIgnoreCase("reopenprediction")){
	    						positiveCount = 0L;
	    						negativeCount = 0L;
	    					}
	    					String fromVal = request.getParameter("fromVal"); 
	    					Boolean isDataCustomized = true;
	    					Long datacount = 0L;
					        // datacount is the 1-based line position, and blank lines count toward
					        // it. Only lines beyond the skip count are kept, positive ones mapped
					        // to "1" and negative ones to "0". For example, with positiveCount 2,
					        // the lines "a", "", "b", "c" keep only "b" and "c". Repeated lines
					        // collapse into one key.
					        for (String dataval : positiveData) {
					        	datacount++;
					           if (!dataval.trim().equals("") && datacount > positiveCount) {
					        	   positiveJSON.put(dataval, "1");
					           }	
					        }
					        datacount = 0L;
					        for (String dataval : negativeData) {
					        	datacount++;
					            if (!dataval.trim().equals("") && datacount > negativeCount) {
					            	negativeJSON.put(dataval, "0");
					            }
					        }
					        logger.log(Level.INFO,"applength::"+positiveJSON.length()+"::rejlength::"+negativeJSON.length());
					        Boolean isBalancedData = true;
					        // If an approval edit leaves no new lines in either set, that counts
					        // as a request to drop customization. The portal's custom CSV is
					        // deleted, the balance flag is cleared, and the existing training job
					        // is retrained with an update. If there is no custom file, nothing has
					        // changed and the reply says there is nothing to save.
					        if("approvalprediction".equalsIgnoreCase(action) && 
			        			positiveJSON.length() == 0 && negativeJSON.length() == 0){
			        			Long currentPortal = MDHThreadLocal.getHelpdesk();
								String fileName = "customized-emailapproval.csv";
				         		// The default helpdesk uses the plain file name, and other portals
				         		// append their id: portal 7 uses customized-emailapproval-7.csv.
				         		if(!MDHSettings.getInstance().isDefaultHelpdesk(currentPortal)) {
				         			fileName = "customized-emailapproval-"+currentPortal+".csv";
			         			}
				         		String customFilePath = ServiceDeskUtil.getInstance().getServerHomeDir()+File.separator+"ZIA"+File.separator+"dataset"+File.separator+fileName;				         		
			         			File customFile = new File(customFilePath);
			         			logger.log(Level.INFO,"file exists::"+customFile.exists());
			         			if(customFile.exists()){
			         				customFile.delete();
			         				AIUtil.setDataBalancedStatus("delete", action);
			         				Long jobId = AIUtil.getTrainingJobID(aiModule.getId());
			         				// The training job is fetched through the v3 API GET call and
			         				// passed to the handler, so the update retrains that same job.
			         				APIRequest apiRequest = SDPAPIUtil.invokeAPICall("zia_training_job", jobId, EntityOperation.GET, null, null, false, null);
			         				TrainingJob trainingJob = (TrainingJob) apiRequest.er.getData();
			         				trParams.setJob(trainingJob);
			                		trParams.setAimodule(aiModule).setOperation("update").setUserID(HdServiceDeskUtil.getInstance().getUserId());
			                		ZiaOperationHandler.getInstance().trainData(trParams);				         				
			         		  }else{
			         		      isDataCustomized = false;
			         		  }
						}else{
					      // When there are edits, the balance check decides the stored flag.
					      // Balanced data deletes the flag; unbalanced data stores "false".
					      // processDataFromWizard then reports whether anything was actually
					      // customized.
					      isBalancedData = AIUtil.isBalancedData(positiveJSON,negativeJSON);
						  logger.log(Level.INFO,"isBalancedData::"+isBalancedData);
						  if(isBalancedData == true){
							  AIUtil.setDataBalancedStatus("delete", action);
						  }else{
							  AIUtil.setDataBalancedStatus(isBalancedData.toString(), action);
						  }
						  newData.put("positive",positiveJSON);
						  newData.put("negative",negativeJSON);
						  newData.put("action",action);
						  logger.log(Level.FINE,"positiveData::"+positiveJSON+"::negativeData::"+negativeJSON);
		                  isDataCustomized = AIUtil.processDataFromWizard(newData);
					   } 
					   
                		// Where the audit goes depends on fromVal. ziaconfiguration writes an
                		// admin audit on the module; any other value writes a system log and an
                		// application_setting field change.
                		if(isDataCustomized){  
                			if(fromVal.equalsIgnoreCase("ziaconfiguration")){
                				HashMap<String, Object> auditMap = new HashMap<String, Object>();
        						auditMap.put("entityId", aiModule.getId());
        						auditMap.put("module", "ziaconfigurations");
        						auditMap.put("operation","data_customized");
        						AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(null, null, auditMap);
	                		}else{
	                			String mess = "Data set for Zia's approval prediction is updated";

	                			ServiceDeskUtil.getInstance().populateSystemLog("Admin","Approval_By_Email",mess,"",2,2);
	                			HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "application_setting", 1L, null);
	    						ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
	    			            fieldDiffArrayList.add(new FieldDiff("zia_approval_training_completed", null, true));
	    						AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
	                		}
                			message = bnd.getString("zia.savedata.successmsg");
                			// Unbalanced data replaces the generic saved message with the action's
                			// imbalance message, chosen when the module was picked above.
                			if(isBalancedData == false){
	                			message = successMsg;
	                		}			                		 
                		}else{
	                		message = bnd.getString("sdp.common.nochangestosave");
	                	}
						// is_app_balanced is read after the status update above. A missing
						// property leaves it true.
						Boolean isAppBalanced = true;
	                	if("approvalprediction".equalsIgnoreCase(action) && AIUtil.getAIProperty("BALANCED_APPROVAL") != null){
							isAppBalanced = Boolean.valueOf(AIUtil.getAIProperty("BALANCED_APPROVAL"));
	                	}else if("reopenprediction".equalsIgnoreCase(action) && AIUtil.getAIProperty("BALANCED_REOPEN") != null) {
							isAppBalanced = Boolean.valueOf(AIUtil.getAIProperty("BALANCED_REOPEN"));
	                	}
				        resultObj.put("status","success");
				        resultObj.put("message",message);
				        resultObj.put("not_yet_enabled",notYetEnabled);
				        resultObj.put("is_app_balanced",isAppBalanced);
					}else{
	    				message = bnd.getString("mdh.restricted.portals.cud.msg");
	    		    	resultObj.put("status","failure");
	    		        resultObj.put("message",message);
	    			}
			       // Both the success and restricted-portal replies go out through this one print
			       // and close.
			       out.print(resultObj);
			       out.close();
			       return;
				}else{ 
				   message = bnd.getString("zia.prerequisite.enable.msg");
				   resultObj.put("status","failure");
 		           resultObj.put("message",message);
 		           out.print(resultObj);
		           out.close();
		           return;
				}
            } catch (Exception e) {
                e.printStackTrace();
                response.getWriter().print(new JSONObject().put("status", "failure"));
            }
        }else  if (commandStr != null && commandStr.equalsIgnoreCase("restoreDefaultData")) {
        	logger.log(Level.INFO,"inside restoreDefaultData");
        	TrainingParameter trParams = new TrainingParameter();
        	String fromVal = request.getParameter("fromVal");
			String actionName = request.getParameter("action");
			trParams.setActionName(actionName).setPositiveJSON(null).setNegativeJSON(null);
			response.setContentType("text/plain");
	    	response.setCharacterEncoding("UTF-8");
			// The writer is taken before the try block, so the catch can still report failure. It
			// is closed once after the try.
			PrintWriter out = response.getWriter();
    		try { 
    			Long currentPortal = MDHThreadLocal.getHelpdesk();
    			if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(currentPortal)) {
	    			AIModule aimodule = new AIModule();
	    			// Approval restore only deletes the portal's custom CSV. Reopen restore
	    			// deletes the custom file and then copies default-reopen.csv into its place,
	    			// using the same portal-suffixed naming as the approval file.
	    			if("approvalprediction".equalsIgnoreCase(actionName)){
		         		String fileName = "customized-emailapproval.csv";
		         		if(!MDHSettings.getInstance().isDefaultHelpdesk(currentPortal)) {
		         			fileName = "customized-emailapproval-"+currentPortal+".csv";
	         			}
		         		String customFilePath = ServiceDeskUtil.getInstance().getServerHomeDir()+File.separator+"ZIA"+File.separator+"dataset"+File.separator+fileName;
	         			File customFile = new File(customFilePath);
	         			customFile.delete();
	         			aimodule = AIModuleDAO.getInstance().getModule("general", "approvalprediction");
	         		}else if("reopenprediction".equalsIgnoreCase(actionName)){
		         		String fileName = "customized-reopen.csv";
		         		if(!MDHSettings.getInstance().isDefaultHelpdesk(currentPortal)) {
		         			fileName = "customized-reopen-"+currentPortal+".csv";
	         			}
		         		String customFilePath = ServiceDeskUtil.getInstance().getServerHomeDir()+File.separator+"ZIA"+File.separator+"dataset"+File.separator+fileName;
		         		String defaultFilePath = ServiceDeskUtil.getInstance().getServerHomeDir()+File.separator+"ZIA"+File.separator+"dataset"+File.separator+"default-reopen.csv";
		         		File customFile = new File(customFilePath);
		         		customFile.delete();
		         		FileUtils.copyFile(new File(defaultFilePath), new File(customFilePath));
		         		aimodule = AIModuleDAO.getInstance().getModule("request", "reopenprediction");
	         		}
	    			// The balance flag is cleared before retraining, so the restored data is not
	    			// reported as unbalanced.
	    			AIUtil.setDataBalancedStatus("delete", actionName);
		         	Long jobId = AIUtil.getTrainingJobID(aimodule.getId());
    				APIRequest apiRequest = SDPAPIUtil.invokeAPICall("zia_training_job", jobId, EntityOperation.GET, null, null, false, null);
	 				TrainingJob trainingJob = (TrainingJob) apiRequest.er.getData();
	 				trParams.setJob(trainingJob);
	        		trParams.setAimodule(aimodule).setOperation("update").setUserID(HdServiceDeskUtil.getInstance().getUserId());
					ZiaOperationHandler.getInstance().trainData(trParams);
					// The audit follows the same fromVal split as getModifiedData, with the
					// operation data_restored or the field zia_approval_training_data_restored.
					if(fromVal.equalsIgnoreCase("ziaconfiguration")){
	        			HashMap<String, Object> auditMap = new HashMap<String, Object>();
						auditMap.put("entityId", aimodule.getId());
						auditMap.put("module", "ziaconfigurations");
						auditMap.put("operation","data_restored");
						AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(null, null, auditMap);
	        		}else{
	        			String mess = "Default data set is restored for Zia's approval prediction";

	        			ServiceDeskUtil.getInstance().populateSystemLog("Admin","Approval_By_Email",mess,"",2,2);
	        			HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "application_setting", 1L, null);
						ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
			            fieldDiffArrayList.add(new FieldDiff("zia_approval_training_data_restored", null, true));
						AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
	        		}	       
			    	out.print("{\"status\" :\"success\"}");
    			}else {
    				out.print("{\"status\" :\"retiredportal\"}");
    			}
    		}catch(Exception e) {
    			e.printStackTrace();
    			out.print("{\"status\" :\"failure\"}");
    		}
    		out.close();
        	
        	
        }else if (commandStr != null && commandStr.equalsIgnoreCase("discardZiaSuggestion")) {
        	try {

				logger.log(Level.INFO," Action : discardAISuggestion ");
				Long woId = Long.valueOf(request.getParameter("woId"));
				String action = request.getParameter("action");
				String tempId = request.getParameter("tempId");
				response.setContentType("text/plain");
	    		response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				if(AIUtil.canPerformZiaSuggestion(new JSONObject().put("woID", woId).put("action", action).put("rejectedTempID", tempId))) {
					AIUtil.discardAISuggestion(woId,action,tempId);
					out.print("{\"status\" :\"success\"}");						
				}
				else {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					out.print("{\"status\" :\"failure\"}");
				}
	    		out.close();	    		
			} catch (Exception e) {
				// An exception after getWriter only logs, so the client may get an empty body with
				// status 200.
				e.printStackTrace();
			}
        }else if (commandStr != null && commandStr.equalsIgnoreCase("remindLaterZiaSuggestion")) {
        	try {
				logger.log(Level.INFO," Action : remindLaterZiaSuggestion ");
				Long woId = Long.valueOf(request.getParameter("woId"));
				String action = request.getParameter("action");
				response.setContentType("text/plain");
	    		response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				if(AIUtil.canPerformZiaSuggestion(new JSONObject().put("woID", woId).put("action", action))) {
					AIUtil.updateRemaindLaterCache(woId,HdServiceDeskUtil.getInstance().getUserId());
					out.print("{\"status\" :\"success\"}");						
				}
				else {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					out.print("{\"status\" :\"failure\"}");
				}
	    		out.close();
	    		
			} catch (Exception e) {
				e.printStackTrace();
			}	
        }else if("enable_bot".equalsIgnoreCase(commandStr) || "disable_bot".equalsIgnoreCase(commandStr)){
			PrintWriter out = response.getWriter();
	    	response.setContentType("application/json");
	    	response.setHeader("Content-disposition", "attachment; filename=zia_toggle.json");
	    	try {
				ZiaBotUtil.updateZiaBotStatus(commandStr);
				out.print(new JSONObject().put("status","success"));
			} catch (Exception e) {
				e.printStackTrace();
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				out.print(new JSONObject().put("status","failure"));
			}finally{
		    	out.close();
			}
    	}else{ 
        	// Same not-supported fallback as in doGet, with exceptions swallowed.
        	try{
       		   response.setContentType("text/json");
        	   response.setCharacterEncoding("UTF-8");
        	   response.setHeader("Content-disposition", "attachment; filename=invalid_operation_data.json");
        	   SDResourceBundle bnd = new SDResourceBundle(request);
        	   JSONObject status = new JSONObject();
        	   status.put("status","failure");
        	   status.put("message",bnd.getString("sdp.api.errormessage.operation.notsupported"));
	    	   PrintWriter out = response.getWriter();
	    	   out.print(status);
	    	   out.close();			    		   
        	}catch(Exception e){}		    	
        }
    }
    
    /**
     * Marks one approval prediction as verified by the current user. It returns null when no row
     * has that ID. It returns only msg and statusmsg "unauthorized" when the role or
     * record-scoping check fails. Otherwise it returns msg, statusmsg, content, prediction,
     * entityid and module, which doPost reads.
     */
    public JSONObject addApprovalVerification(Long ziaId,String verifiedAs)throws Exception{
    	JSONObject returnJSON = null;
    	Long entityId=null,userId,oldUserId;
    	String module = null,content=null,prediction=null,msg=null,statusMsg=null,oldUserName;
		// Maps the prediction's MODULE value to the role that allows changing that kind of record.
		// HashMap lookup is case-sensitive, so MODULE must match a key exactly, while the branches
		// below compare ignoring case.
		HashMap<String, String> roleMap = new HashMap<String, String>(4);
		roleMap.put("Request", "ModifyRequests");
		roleMap.put("Change", "ModifyChanges");
		roleMap.put("Release", "ModifyReleases");
		roleMap.put("PurchaseOrder", "ModifyPurchaseOrder");
		roleMap.put("PurchaseRequest", "ModifyPR");
    	
    	userId = HdServiceDeskUtil.getInstance().getUserId();
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
    	Criteria cri = new Criteria(Column.getColumn("ZIA_ApprovalPrediction","ID"),ziaId,QueryConstants.EQUAL);
    	DataObject ziaDO = ResourcesUtil.getInstance().get("ZIA_ApprovalPrediction", cri);
    	if(!ziaDO.isEmpty()){
    		// Matches only a row whose VERIFIEDBY is still null. It is used after the fields are
    		// read, so a prediction is stamped at most once.
    		Criteria cri1 = new Criteria(Column.getColumn("ZIA_ApprovalPrediction","VERIFIEDBY"),null,QueryConstants.EQUAL);
    		Row row = ziaDO.getRow("ZIA_ApprovalPrediction"); 
    		module = (String)row.get("MODULE");
    		if (!HdServiceDeskUtil.getInstance().isUserContainsRole(roleMap.get(module))) {
				return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission"))
						.put("statusmsg", "unauthorized");
			}
    		// For request, change and release, a query selecting only the id, with the user's
    		// scoping applied, must return the record. An empty result means the record is outside
    		// the user's view and gives "unauthorized". Purchase orders and purchase requests rely
    		// on the role check alone.
    		if(module.equalsIgnoreCase("request")){
    			entityId = (Long)row.get("WORKORDERID");
    			SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
    			query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
    	        query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entityId, QueryConstants.EQUAL));
				WorkOrderUtil.getInstance().applyRequestScoping(query, userId);
				DataObject dataObject = ResourcesUtil.getInstance().get(query);
				if(dataObject.isEmpty()) {
					return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission"))
							.put("statusmsg", "unauthorized");
				}
    		}else if(module.equalsIgnoreCase("change")){
    			entityId = (Long)row.get("CHANGEID");
    			SelectQuery query = new SelectQueryImpl(Table.getTable("ChangeDetails"));
           	 	query.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
           	 	// The change query ANDs the id match with the site and group restriction criteria
           	 	// for this user, instead of applying a scoping helper to the query as the request
           	 	// and release branches do.
           	 	Criteria siteAndGroupCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2", null,true, userId);
    			query.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), entityId, QueryConstants.EQUAL).and(siteAndGroupCrit));
    			DataObject dataObject = ResourcesUtil.getInstance().get(query);
				if(dataObject.isEmpty()) {
					return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission"))
							.put("statusmsg", "unauthorized");
				}
    		}else if(module.equalsIgnoreCase("release")){
    			entityId = (Long)row.get("RELEASEID");
    			SelectQuery query= new SelectQueryImpl(Table.getTable("ReleaseDetails"));
    			query.addSelectColumn(Column.getColumn("ReleaseDetails", "RELEASEID"));
    			query.setCriteria(new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), entityId, QueryConstants.EQUAL));
				ReleaseAuthUtil.getInstance().applyScopingRulesForSelectQuery(query, userId);
				DataObject dataObject = ResourcesUtil.getInstance().get(query);
				if(dataObject.isEmpty()) {
					return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission"))
							.put("statusmsg", "unauthorized");
				}
    		}else if(module.equalsIgnoreCase("purchaseorder")){
    			entityId = (Long)row.get("PURCHASEORDERID");
    		}else if(module.equalsIgnoreCase("purchaserequest")){
    			entityId = (Long)row.get("PURCHASEREQUESTID");
    		}
    		// Content and prediction are read from the first row before row is reassigned, so they
    		// are available even when the row was already verified.
    		content = (String)row.get("MAILCONTENT");
    		prediction = (String)row.get("PREDICTION");
    		// getRow with the unverified criteria returns null once VERIFIEDBY is set, which sends
    		// control to the already-verified branch.
    		row = ziaDO.getRow("ZIA_ApprovalPrediction",cri1);
    		if(row != null){
    			row.set("VERIFIEDBY",userId);
    			row.set("VERIFIEDON",System.currentTimeMillis());
    			if(verifiedAs.equals("invalid")){
    				row.set("ISVALID",Boolean.FALSE);
    				// The thumbs-down message quotes the update interval taken from the
    				// update_schedule_interval property. A missing or non-numeric value throws,
    				// and the caller's catch prints failure.
    				int interval = new Integer(AIUtil.getAIProperty("update_schedule_interval"));
    				msg = bnd.getString("zianotification.thumpsdown.message",new Object[]{interval});
    				statusMsg = "success";
    			}else{
    				msg = bnd.getString("zianotification.thumpsup.message");
    				statusMsg = "success";
    			}
    			// Only the verifier, the time and, for invalid, ISVALID are changed, and they are
    			// saved in one update.
    			ziaDO.updateRow(row);
    			ResourcesUtil.getInstance().update(ziaDO);
    		}else{
    			row = ziaDO.getRow("ZIA_ApprovalPrediction");
    			oldUserId = (Long)row.get("VERIFIEDBY");
    			oldUserName = ServiceDeskUtil.getInstance().getUserName(oldUserId);
    			msg = bnd.getString("zianotification.alreadyverified",new Object[]{oldUserName});
    			statusMsg = "alreadyverified";
    		}
    		returnJSON = new JSONObject();
	    	returnJSON.put("msg",msg);
	    	returnJSON.put("statusmsg",statusMsg);
	    	returnJSON.put("content",content);
	    	returnJSON.put("prediction",prediction);
	    	returnJSON.put("entityid",entityId);
	    	returnJSON.put("module",module);
    	}
    	return returnJSON;
    }
    
    /**
     * The reopen version of the approval helper. The ModifyRequests role is checked before any
     * lookup, MODULE is always "Request", and only work-order scoping applies. It returns the same
     * keys, and null when no row has that ID.
     */
    public JSONObject addReopenVerification(Long ziaId,String verifiedAs)throws Exception{
    	JSONObject returnJSON = null;
    	Long entityId=null,userId=null,oldUserId;
    	String module = "Request",content=null,prediction=null,msg=null,statusMsg=null,oldUserName;
    	
    	userId = HdServiceDeskUtil.getInstance().getUserId();
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		if (!HdServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")) {
			return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission"))
					.put("statusmsg", "unauthorized");
		}
    	Criteria cri = new Criteria(Column.getColumn("ZIA_ReopenPrediction","ID"),ziaId,QueryConstants.EQUAL);
    	DataObject ziaDO = ResourcesUtil.getInstance().get("ZIA_ReopenPrediction", cri);
    	if(!ziaDO.isEmpty()){
    		Criteria cri1 = new Criteria(Column.getColumn("ZIA_ReopenPrediction","VERIFIEDBY"),null,QueryConstants.EQUAL);
    		Row row = ziaDO.getRow("ZIA_ReopenPrediction"); 
    		entityId = (Long)row.get("WORKORDERID");
			SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
			query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
	        query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entityId, QueryConstants.EQUAL));
			WorkOrderUtil.getInstance().applyRequestScoping(query, userId);
			DataObject dataObject = ResourcesUtil.getInstance().get(query);
			if(dataObject.isEmpty()) {
				return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission"))
						.put("statusmsg", "unauthorized");
			}
    		
    		content = (String)row.get("MAILCONTENT");
    		prediction = (String)row.get("PREDICTION");
    		// Re-reads the row through the unverified criteria; a null row means someone already
    		// verified this prediction, and their name is reported instead.
    		row = ziaDO.getRow("ZIA_ReopenPrediction",cri1);
    		if(row != null){
    			row.set("VERIFIEDBY",userId);
    			row.set("VERIFIEDON",System.currentTimeMillis());
    			if(verifiedAs.equals("invalid")){
    				row.set("ISVALID",Boolean.FALSE);
    				int interval = new Integer(AIUtil.getAIProperty("update_schedule_interval"));
    				msg = bnd.getString("zianotification.thumpsdown.message",new Object[]{interval});
    				statusMsg = "success";
    			}else{
    				msg = bnd.getString("zianotification.thumpsup.message");
    				statusMsg = "success";
    			}
    			ziaDO.updateRow(row);
    			ResourcesUtil.getInstance().update(ziaDO);
    		}else{
    			row = ziaDO.getRow("ZIA_ReopenPrediction");
    			oldUserId = (Long)row.get("VERIFIEDBY");
    			oldUserName = ServiceDeskUtil.getInstance().getUserName(oldUserId);
    			msg = bnd.getString("zianotification.alreadyverified",new Object[]{oldUserName});
    			statusMsg = "alreadyverified";
    		}
    		returnJSON = new JSONObject();
	    	returnJSON.put("msg",msg);
	    	returnJSON.put("statusmsg",statusMsg);
	    	returnJSON.put("content",content);
	    	returnJSON.put("prediction",prediction);
	    	returnJSON.put("entityid",entityId);
	    	returnJSON.put("module",module);
    	}
    	return returnJSON;
    }
    
}
