/*
 * Handles a hold or unhold submission for a work order. It checks permissions in several layers,
 * applies the status change through WorkOrderUtil and refreshes SLA escalations when resuming,
 * then saves, notifies and writes a history entry. execute does the request handling and relies on
 * canPermit to judge the work order's status against the user's roles. The outcome reaches the
 * view through the operationRes request attribute, while failed checks divert to the AuthError
 * forward.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.form.HoldRequestForm;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class HoldRequestAction extends Action {

	private StringUtil strUtil = new StringUtil();
	private static Logger logger = Logger.getLogger(HoldRequestAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,  HttpServletResponse response) throws Exception {
		String woMode = request.getParameter("woMode");
		// Early gate on the raw woMode parameter: hold needs the DisablingStopTimer permission and
		// unhold needs ModifyRequests. A missing woMode, or any other value, skips this gate and
		// leaves the decision to the later checks.
		if(woMode != null && (woMode.equalsIgnoreCase("hold") && !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "DisablingStopTimer") || woMode.equalsIgnoreCase("unhold") && !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests"))) {
			return mapping.findForward("AuthError");
		}
		HoldRequestForm holdForm = (HoldRequestForm) form;

		// A non-null addDesc marks a real submission and is reset before any work. When it is null
		// the action just forwards to success with no operationRes set.
		if (holdForm.getAddDesc() != null) {
			holdForm.setAddDesc( null );
			Long woID = null;
			try {
				// A missing or non-numeric work order ID throws here and ends in the catch below
				// with operationRes set to Failure.
				woID = new Long(holdForm.getWorkOrderID());
				boolean canAccess = WorkOrderUtil.getInstance().checkUserAccessPersmission(woID);
				if(!canAccess)
				{
					return(mapping.findForward("AuthError"));					
				}
				String mode = holdForm.getMode();
				String desc = request.getParameter("desc");
				DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woID);
				boolean userRoleCheck = canPermit(woDO);
				if(!userRoleCheck) {
					return mapping.findForward("AuthError");
				}
				// Work orders with a LIFECYCLEID in WorkOrderToLifecycle are refused even after
				// passing canPermit.
				if(woDO != null && woDO.containsTable("WorkOrderToLifecycle") &&  woDO.getFirstValue("WorkOrderToLifecycle", "LIFECYCLEID") != null)
				{
					return mapping.findForward("AuthError");
				}
				logger.log(Level.FINE,"Existing DO : {0}",woDO);
				
				// The SLA, save, notification and history steps run only when this returns true. A
				// false result still falls through to Success with nothing saved.
				if (WorkOrderUtil.getInstance().requestHoldOperation(woDO, mode, request, "Status")) 
				{
					if(mode.equalsIgnoreCase("unhold")){
						Long slaId = (Long) woDO.getFirstValue("WorkOrder","SLAID");
						// Re-populate SLA escalations once the clock resumes
						if(slaId != null ){
							Long dueByTime = (Long) woDO.getFirstValue("WorkOrder","DUEBYTIME");
							Long frDueByTime = (Long) woDO.getFirstValue("WorkOrder","FR_DUETIME");
							Long siteId = (Long) woDO.getFirstValue("WorkOrder", "SITEID");
							Boolean isServiceRequest = (Boolean)woDO.getFirstValue("WorkOrder","IS_CATALOG_TEMPLATE");
							WorkOrderUtil.getInstance().populateRequestEscalations(woID, slaId,dueByTime,frDueByTime,siteId,isServiceRequest, Boolean.TRUE, Boolean.FALSE,false);
						}
					}
					// update runs before the notifications, so an exception from a notification
					// skips the history entry and reports Failure after the change has been
					// stored.
					WorkOrderUtil.getInstance().update(woDO);
					WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woID, (Long)woDO.getFirstValue("WorkOrder","REQUESTERID"), "RequesterUpdate", null);
					if(ServiceDeskUtil.isMSPOrSCP()){
						WorkOrderUtil.getInstance().notifySalesRep(woID, null,"SalesRepUpdate");
					}					
					DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
					try
					{
						Row historyRow = new Row("WorkOrderHistory");
						historyRow.set("WORKORDERID", woID);
						Long userID = HdServiceDeskUtil.getInstance().getLoggedInUserID(request);
						historyRow.set("OPERATIONOWNERID", userID);
						historyRow.set("DESCRIPTION", desc);
						
						historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
						if (mode.equals("hold")) {
							historyRow.set("OPERATION", "REQHOLD");
						} else if (mode.equals("unhold")) {
							historyRow.set("OPERATION", "REQUNHOLD");
						}
						historyDO.addRow(historyRow);
						// getUpdatedData fills historyDO from woDO. The HISTORYID read from the
						// history row is then set on both the WorkOrderHistory and
						// WorkOrderHistoryDiff rows, so the diff entries carry this history
						// record's ID.
						WorkOrderUtil.getInstance().getUpdatedData(woDO, historyDO);
						historyDO.set("WorkOrderHistory", "HISTORYID",historyRow.get("HISTORYID"));
						historyDO.set("WorkOrderHistoryDiff", "HISTORYID",historyRow.get("HISTORYID"));
						ResourcesUtil.getInstance().add(historyDO);
						logger.log(Level.FINE,"History of Request is going to be logged : {0}",historyDO);
					} 
					catch(Exception historyException){
						// History failures are only logged, so the hold or unhold still reports
						// Success.
						logger.log(Level.INFO,"Exception while creating workorder history.",historyException);
					}
				}
				request.setAttribute("operationRes", "Success");

			} catch (Exception e) {
				request.setAttribute("operationRes", "Failure");
				e.printStackTrace();
				System.out.println(" Exception while trying to hold/unhold WorkOrder " + woID);
			}
		} 

		return (mapping.findForward("success"));

	}
	/**
	 * Decides from the loaded work order whether the current user may change its hold state, and
	 * only for work orders whose ISPARENT is true and whose status is pending. A pending status
	 * that stops the clock needs only the ModifyRequests role. A pending status that does not stop
	 * the clock needs DisablingStopTimer, and checkOperationalTime must also accept the current
	 * time. A non-pending status leaves reqHold null, so both branches fail and false is returned.
	 */
	public boolean canPermit(DataObject woDO) throws Exception {
		Row wosRow = woDO.getRow("WorkOrderStates");
		Row woRow = woDO.getFirstRow("WorkOrder");
		Boolean isActiveRequest = (Boolean) woRow.get("ISPARENT");

        if (isActiveRequest) {
			Long statusID = (Long)wosRow.get("STATUSID");
			com.adventnet.servicedesk.utils.HdServiceDeskUtil sdUtil = com.adventnet.servicedesk.utils.HdServiceDeskUtil.getInstance();
			boolean isPending = sdUtil.getIsPending(statusID);
			String reqHold = null;
			if(isPending)
			{
				if(sdUtil.getStatusStopClock(statusID))
				{
					reqHold = "hold";
				}
				else
				{
					reqHold = "unhold";
				}
			}
			return (ServiceDeskUtil.getInstance().isUserContainsRole("DisablingStopTimer") && isPending && "unhold".equals(reqHold) &&
			        WorkOrderUtil.getInstance().checkOperationalTime(System.currentTimeMillis(), null)) ||
					(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests") && "hold".equals(reqHold));
		} else {
			return false;
		}
	}
}
