/*
 * Stores and reads the single SMS sending configuration, kept as one SmsConfig row and cached
 * under the key "SMS_CONFIGURATION". The update method replaces every stored row with a new one
 * inside a transaction, then writes a system log entry and an admin audit entry, and puts the
 * saved data into that cache. The check method reads the same cache, or queries the table on a
 * miss and caches the result, and turns the first row into a map. The gateway test derives its
 * answer from that map.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.CustomList;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

public class SmsConfigUtil {
	
	private static SmsConfigUtil smsConfigUtil = null;
	
	private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());
	
	/**
	 * Creates the shared instance lazily on the first call; later calls return the same object.
	 */
	public static SmsConfigUtil getInstance() {
		if(smsConfigUtil == null) {
			smsConfigUtil = new SmsConfigUtil();
		}
		return smsConfigUtil;
	}

	/**
	 * smsMail true selects the mobile service provider and false the SMS gateway, whose service
	 * action id is actionId.
	 */
	public void updateSmsConfigDetails(Boolean smsMail, Long actionId, String unicode_type) throws Exception {
		// SMSCONFIGID not equal to null: removes every existing configuration row
		Criteria crit = new Criteria(Column.getColumn("SmsConfig", "SMSCONFIGID"), null, QueryConstants.NOT_EQUAL);
		ResourcesUtil.getInstance().delete(crit);
		DataObject smsConfigDO = ResourcesUtil.getInstance().constructDataObject();
		Row sms_config_row = new Row("SmsConfig");
		sms_config_row.set("SMSMAIL", smsMail);
		sms_config_row.set("SERVICEACTIONID", actionId);
		sms_config_row.set("UNICODE_TYPE", unicode_type);

		smsConfigDO.addRow(sms_config_row);
		// If the add fails, the transaction is rolled back and the exception is rethrown, so the
		// log, audit and cache steps below are skipped.
		try {
			ResourcesUtil.getInstance().getUserTransaction().begin();
			smsConfigDO = ResourcesUtil.getInstance().add(smsConfigDO);
			ResourcesUtil.getInstance().getUserTransaction().commit();
		} catch (Exception e) {
			ResourcesUtil.getInstance().getUserTransaction().rollback();
			throw e;
		}
		// The audit entry's new value is msg; for a gateway with an actionId it gains the service
		// name in parentheses, as "…Gateway Provider(name)".
		String msg = "";
		if (smsMail) {
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "SMS Settings","Send SMS is configured through Mobile Service Provider", "", 2, 2);
			msg="Send SMS is configured through Mobile Service Provider";
		} else {
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "SMS Settings","Send SMS is configured through SMS Gateway Provider", "", 2, 2);
			msg = "Send SMS is configured through SMS Gateway Provider";
					if (actionId != null) {
						IntegrationUtil iUtil = IntegrationUtil.getInstance();
						msg += "("+iUtil.getIntegrationServiceName(iUtil.getServiceID(actionId))+")";
					}
		}
		ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
	    Map paramap = new HashMap();
	    paramap.put("module", "sms");
	    paramap.put("operation", "edit");
	    // The audit entity id is read from the DataObject returned by add, not from the row built
	    // above.
	    paramap.put("entityId", smsConfigDO.getFirstRow("SmsConfig").get("SMSCONFIGID"));
	    SDResourceBundle bnd = new SDResourceBundle(Locale.getDefault());
		fieldDiffArrayList.add(new FieldDiff(bnd.getString(   "sdp.common.name"), "",  msg));
	    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramap);
		List tableNames =new ArrayList();
		tableNames.add("SmsConfig");
		// Replaces the cached copy tied to table SmsConfig, so the next check reads this
		// configuration.
		CacheUtil.addToCache("SMS_CONFIGURATION",smsConfigDO,tableNames);
	}
    
    /**
     * Returns an empty map when no SmsConfig row exists or when any step throws, because
     * exceptions are printed here, not passed on. When smsMail is true, actionId is null and
     * unicode_type is absent. When it is false, unicode_type is put only if SERVICEACTIONID is
     * set.
     */
    public HashMap checkSmsConfigDetails() throws Exception {
        // The lookup runs as the default helpdesk and its first owner. The thread's helpdesk and
        // user are restored in finally.
        Long oldHelpDesk = MDHThreadLocal.getHelpdesk();
        Long oldUser = MDHThreadLocal.getUserId();
    	HashMap hmp = new HashMap();
        try {
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            CustomList<Long> helpdeskOwnerIds = MDHSettings.getInstance().getHelpdeskOwnerIds(MDHSettings.getInstance().getDefaultHelpdeskId());
            MDHThreadLocal.setUserId(helpdeskOwnerIds.get(0));
			DataObject smsConfigDO =(DataObject) CacheUtil.getFromCache("SMS_CONFIGURATION");
			if(smsConfigDO == null){
			   SelectQueryImpl sq1 = new SelectQueryImpl(new Table("SmsConfig"));
			   sq1.addSelectColumn(Column.getColumn("SmsConfig", "*"));
			   smsConfigDO = DataAccessUtil.getInstance().get(sq1);
			   List tableNames =new ArrayList();
			   tableNames.add("SmsConfig");
			   CacheUtil.addToCache("SMS_CONFIGURATION",smsConfigDO,tableNames);
			}
			Row sms_config_row = null;
			String unicode_type = null;
			// Only the first row is read; the update method keeps a single row.
			if (smsConfigDO.containsTable("SmsConfig")) {
				sms_config_row = smsConfigDO.getFirstRow("SmsConfig");
				Boolean smsMail = (Boolean) sms_config_row.get("SMSMAIL");
				if(sms_config_row.get("UNICODE_TYPE") != null){
				unicode_type = (String) sms_config_row.get("UNICODE_TYPE");
				}
				if (smsMail) {
					hmp.put("smsMail", smsMail);
					hmp.put("actionId", null);
				} else {
					hmp.put("smsMail", smsMail);
					if (sms_config_row.get("SERVICEACTIONID") != null) {
						hmp.put("actionId", (Long) sms_config_row.get("SERVICEACTIONID"));
						hmp.put("unicode_type", unicode_type);
					}else{
                        hmp.put("actionId", null);
                    }
						
				}
			}
        } catch (Exception e) {
        	e.printStackTrace();
		} finally {
                    // Restoring in finally keeps the caller's helpdesk and user on this thread
                    // even after a failure.
                    MDHThreadLocal.setHelpdeskId(oldHelpDesk);
                    MDHThreadLocal.setUserId(oldUser);
        }
	    return hmp;
	}
    
	public Boolean isSMSGatewayConfigured()	throws Exception {
		HashMap hmp = checkSmsConfigDetails();
		// An absent key gives "null", so an empty map yields false. smsMail false with an actionId
		// yields true; smsMail true yields false.
		if (String.valueOf(hmp.get("smsMail")).equals("false") && hmp.get("actionId") != null) {
			return true;
		} else {
			return false;
		}
	}

}
