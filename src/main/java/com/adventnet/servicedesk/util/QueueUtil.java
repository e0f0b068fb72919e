/*
 * Manages support groups, which are QueueDefinition rows: it looks them up by id, name, site and
 * technician, caches maps and DataObjects of them, assigns and removes a work order's group with
 * history rows, and sends group and leave e-mail notifications. Most reads go through
 * getAllQueuesDOFromCache, which caches one DataObject of active groups and one of all groups;
 * getAllQueuesDO narrows that by site, and the map builders and API validators sit on top.
 * Assignment runs addRequestIntoQueue, then addQueueHistory, the update, checkAndSendQNotification
 * and notifyQueueTechnicians, which either queues a mail job or hands a task to the task engine.
 * The cache builders check the cache, lock on the shared instance and check again before querying.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.utils.SDPBotUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless helper reached through getInstance; the only shared state is the static logger, the
 * static instance and the external caches it reads and fills.
 */
public class QueueUtil {
    private static Logger logger = Logger.getLogger(QueueUtil.class.getName());
    /**
     * Shared instance created lazily by getInstance. validateSG calls through this field directly
     * rather than through getInstance, so it relies on an instance having been created earlier.
     */
    private static QueueUtil qUtil = null;

    /**
     * Creates the shared instance on the first call and returns the same one afterwards. Instances
     * carry no fields of their own, but the cache builders synchronize on whichever instance they
     * are called on.
     */
    public static QueueUtil getInstance() throws Exception {
        if (qUtil == null) {
            qUtil = new QueueUtil();
        }
        return qUtil;
    }
    /**
     * Shorthand for the full overload with no operation detail and no updated properties.
     */
    public void notifyQueueTechnicians(Long woID, String notifyType) throws Exception {
        notifyQueueTechnicians(woID, notifyType, null);
    }
    
    /**
     * Shorthand for the full overload with no updated properties.
     */
    public void notifyQueueTechnicians(Long woID, String notifyType, String operationDetail) throws Exception {
        notifyQueueTechnicians(woID, notifyType, operationDetail, null);
    }
    /**
     * Sends the group-technician notification for a work order asynchronously and never blocks on
     * the mail itself. When the job scheduler is running, a one-time mail notification job is
     * queued with a JSON input. Otherwise the RequestNotificationTemplate task is started on the
     * task engine with a map input. notifyType picks the mail template downstream, for example
     * "QueueReqTechNotify_E-Mail" from checkAndSendQNotification.
     */
    public void notifyQueueTechnicians(Long woID, String notifyType, String operationDetail, String updatedRequestProperties) throws Exception {
        logger.log( Level.FINE, "in notifyQueueTechnicians for workorder {0}",woID);
        final Long woid_final = woID;
        final String notifyType_final = notifyType;
        final String operationDetail_final = operationDetail;
        final String updatedRequestProperties_final = updatedRequestProperties;
        try {
            // Job path: the input names the entity as WORKORDER with the work order id and marks
            // the caller as QUEUEUTIL, so the job can tell this source from others.
            if (JobScheduler.isJobSchedulerRunning()) {
            	JSONObject jobInputJson = new JSONObject();
            	jobInputJson.put("ENTITY_NAME", "WORKORDER");
            	jobInputJson.put("ENTITY_ID", woid_final);
            	jobInputJson.put("NOTIFY_TYPE", notifyType_final);
            	jobInputJson.put("NOTIFY_FROM", "QUEUEUTIL");
                // Optional keys are added only when non-null, so the job input omits them rather
                // than carrying nulls.
                if(operationDetail_final != null){
                	jobInputJson.put("OPERATIONDETAIL", operationDetail_final);
                }
                if(updatedRequestProperties_final != null){
                	jobInputJson.put("UPDATED_REQUEST_PROPERTIES", updatedRequestProperties_final);
                }
                JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
            	JobInput jobInput = new JobInput(jobInputJson);
            	JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.MAIL_NOTIFICATION_JOB);
			} 
            else {
                // Task-engine path: the map keys differ from the JSON keys above, and this path
                // carries no updated-properties entry, so only the work order id, type, source and
                // operation detail reach the task.
                HashMap os = new HashMap();
            	os.put("WOIDFINAL", woid_final);
            	os.put("NOTIFYFINAL", notifyType_final);
                if(operationDetail_final != null){
                     os.put("OPERATIONDETAILFINAL", operationDetail_final);
                }
            	os.put("NOTIFY-FROM", "queueutil");
            	// The task class is resolved by name through ResourcesUtil and run under the
            	// "Helpdesk" group with the map as its input.
            	ResourcesUtil rUtil = ResourcesUtil.getInstance();
                Scheduler sc = rUtil.getTaskEngine();
                sc.executeAsynchronously(rUtil.getTaskClassName("RequestNotificationTemplate"),
                 10L, null, null, -1, os, "Helpdesk");
            }
        }
        catch (Exception gne) {
            // Every failure in either path is logged here and swallowed, so callers never see a
            // notification error even though the method declares throws Exception.
            logger.log(Level.SEVERE, "Exception occured in thread sending notification to group for WorkOrder ["+woID+"]", gne);
        }
        
    }
    /**
     * Mails every technician who shares a support group with the technician on leave. The leave
     * row gives the technician, getQueuesOfTech gives that technician's active groups, the cached
     * Queue_Technician rows give each group's members, and their e-mail addresses are merged. One
     * mail goes to the comma-joined list, and one notification row is then stored per recipient.
     * If the technician is in no active group, nothing is sent.
     */
    public void notifyQueueLeave(Long leaveID,String notifyType) throws Exception{
        Criteria crit = new Criteria( Column.getColumn( "TechUnavailability", "LEAVEID" ), leaveID,QueryConstants.EQUAL);
        DataObject leaveDO = DataAccessUtil.getInstance().get( "TechUnavailability", crit );
        // Assumes the leave row exists; the technician id is read from it with no null check.
        Row result = leaveDO.getRow("TechUnavailability",crit);
         Long techID=(Long)result.get("TECHNICIANID");
        Hashtable queueHash=getInstance().getQueuesOfTech(techID);
        if(!queueHash.isEmpty())
        {
            Enumeration queueEnum=queueHash.keys();
            Long queueID=null;
            Long queueTech=null;
            // Keyed by recipient id, so a technician who appears in several of the same groups,
            // including the leave taker, is addressed once.
            Hashtable userHash=new Hashtable();
            String toAddress=""; 
            SelectQuery sql = NotificationFactory.getInstance().getSelectQuery("Leave",leaveID);
            DataObject dObject = DataAccessUtil.getInstance().get(sql);
            // The template key is notifyType plus a fixed suffix, for example "Apply" gives
            // "ApplyLeaveNotification_E-mail". Subject and body are then filled from the leave
            // query's DataObject.
            String title = NotificationStringParser.getInstance().getSubjectConfiguration(notifyType+"LeaveNotification_E-mail");
            title = NotificationStringParser.getInstance().getNotificationString(dObject, title);
            String content =NotificationStringParser.getInstance().getContentConfiguration(notifyType+"LeaveNotification_E-mail");
            content = NotificationStringParser.getInstance().getNotificationString(dObject, content);
            logger.log( Level.FINE, " content {0}" , content);
            while(queueEnum.hasMoreElements()){
                queueID = (Long) queueEnum.nextElement();
                Criteria criteria = new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"),queueID,QueryConstants.EQUAL);
                // Reads group membership from the shared cached DataObject instead of querying
                // once per group.
                DataObject techDO = HdServiceDeskUtil.getInstance().getQueueTechnicianCache();
                Iterator techItr=techDO.getRows("Queue_Technician", criteria);
                while(techItr.hasNext()){
                    Row techRow=(Row)techItr.next();
                    queueTech=(Long)techRow.get("TECHNICIANID");
                    userHash.putAll(NotificationFactory.getInstance().getUsersAddress(queueTech,"E-Mail"));
                }
            }
            Enumeration userEnum=userHash.keys();
            logger.log( Level.FINE, " queueTech {0}" ,queueTech);
            // Builds the recipient list by joining addresses with commas and no spaces, for
            // example two recipients A and B give "A,B". Hashtable key order is unspecified, so
            // the order of addresses is too.
            while(userEnum.hasMoreElements()){
                Long recipientID=(Long)userEnum.nextElement();
                if("".equals(toAddress)){
                        toAddress = (String)userHash.get(recipientID);
                }
                else toAddress=toAddress+","+(String)userHash.get(recipientID);
            }
            logger.log( Level.FINE, " toAddress {0}" ,toAddress);
            String messageID = null;
            if(toAddress != null)
            {
            	// The global HTML setting picks between the HTML and the plain-text send call;
            	// both return the message id used below.
            	if(HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
					messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(toAddress,title,content,null,null,null);
				}
                else
                messageID = NotificationFactory.getInstance().sendMailNotification(toAddress,title,content,null,null,null,null,null,null);
            }
            logger.log( Level.FINE, " messageID {0}" ,messageID);
            // Without a message id, the mail is taken as not sent and no notification rows are
            // written.
            if(messageID == null)
                return;
            Enumeration en = userHash.keys();
            String notificationType = null;
            // Only "Apply" and "Cancel" map to a stored notification type; any other notifyType
            // still sends the mail but records the rows with a null type.
            if(notifyType.equals("Apply"))
                notificationType = "QUEUE_APPLY_LEAVE";
            else if(notifyType.equals("Cancel"))
                notificationType = "QUEUE_CANCEL_LEAVE";
            logger.log( Level.FINE, " hash {0}" ,userHash);
            // Each recipient gets its own row, all sharing the same subject, body, message id and
            // full address list.
            while(en.hasMoreElements()){
            
                Long recipientID = (Long) en.nextElement();
                NotificationFactory.getInstance().populateNotificationTable(recipientID,null,title,content,notificationType,messageID,toAddress);
            }
        }
    }
    /**
     * Mails the configured leave-notification list about a leave. The target is read from the
     * cached GlobalConfig row in category LeaveListNotification with parameter ESCALATETOID. That
     * id is expanded into recipient addresses, and one mail is sent with a notification row per
     * recipient, as in notifyQueueLeave.
     */
    public void notifyListLeave(Long leaveID,String notifyType) throws Exception{
        DataObject globalconfDO = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria cr2 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LeaveListNotification", QueryConstants.EQUAL);
        cr2=cr2.and(Column.getColumn("GlobalConfig","PARAMETER"),"ESCALATETOID",QueryConstants.EQUAL);
        Row result = globalconfDO.getRow("GlobalConfig",cr2);
        // The value is stored as text and parsed here; a missing row or non-numeric text makes the
        // method fail before anything is sent.
        Long escToID = new Long((String) result.get("PARAMVALUE"));
        SelectQuery sql = NotificationFactory.getInstance().getSelectQuery("Leave",leaveID);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        String title = NotificationStringParser.getInstance().getSubjectConfiguration(notifyType+"LeaveNotification_E-mail");
        title = NotificationStringParser.getInstance().getNotificationString(dObject, title);
        String content = NotificationStringParser.getInstance().getContentConfiguration(notifyType+"LeaveNotification_E-mail");
        content = NotificationStringParser.getInstance().getNotificationString(dObject, content);
        Hashtable hash = new Hashtable();
        String toAddress = "";
        String messageID= null;
        if(escToID!=null)
        {
            // Expands the configured id into a map of recipient id to e-mail address.
            hash=NotificationFactory.getInstance().getUsersToNofity(escToID,"E-Mail");
            Enumeration en=hash.keys();
            while(en.hasMoreElements())
            {
                Long recipientID=(Long)en.nextElement();
                if("".equals(toAddress)){
                        toAddress = (String)hash.get(recipientID);
                }
                else toAddress=toAddress+","+(String)hash.get(recipientID);
            }
        }
        if(toAddress != null)
        {
        	if(HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
        		messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(toAddress,title,content,null,null,null);
			}
            else
            messageID = NotificationFactory.getInstance().sendMailNotification(toAddress,title,content,null,null,null,null,null,null);
        }
        // Rows are recorded only when a message id came back. The types are the LIST_ counterparts
        // of the QUEUE_ types used in notifyQueueLeave.
        if(messageID != null)
        {
            Enumeration en = hash.keys();
            String notificationType = null;
            if(notifyType.equals("Apply"))
                notificationType = "LIST_APPLY_LEAVE";
            else if(notifyType.equals("Cancel"))
                notificationType = "LIST_CANCEL_LEAVE";
            while(en.hasMoreElements()){
            
                Long recipientID = (Long) en.nextElement();
                NotificationFactory.getInstance().populateNotificationTable(recipientID,null,title,content,notificationType,messageID,toAddress);
            }
        }
    }
    /**
     * Returns group id to group name for the technician's groups. The query filters out deleted
     * groups, so only active memberships appear.
     */
    public Hashtable getQueuesOfTech(Long userID) throws Exception{
        DataObject dObject = getTechnicianQueueDO(userID); //userID = technicianID
        return getAsHashtable(dObject, "QueueDefinition", "QUEUEID", "QUEUENAME");
    }
    /**
     * -1 asks for groups across all sites.
     */
    public Hashtable getAllQueues() throws Exception{
        return getAllQueues(-1l);
    }
    /**
     * Active groups only.
     */
    public Hashtable getAllQueues(Long siteID) throws Exception{
        return getAllQueues(siteID,true);
    }
     /**
      * Returns a cached map of group id to name for one site. siteID follows getAllQueuesDO: -1
      * gives every site, 0 or null gives groups with no site, any other value gives that site's
      * groups. Active and all-groups maps live in separate LRU regions keyed by siteID.
      */
     public Hashtable getAllQueues(Long siteID, Boolean onlyActive) throws Exception{
        Hashtable allQueue = new Hashtable();
		if(onlyActive)
		{
			allQueue = (Hashtable)CacheUtil.getFromLRUCache("SITE_ACTIVE_GROUPS",siteID );
		}
		else
		{
			allQueue = (Hashtable)CacheUtil.getFromLRUCache("SITE_ALL_GROUPS",siteID );
		}
		if(allQueue == null)
        {
            // The cache is read again under the lock, so threads that missed together build and
            // store the map only once.
            synchronized (this) 
            {
                if(onlyActive)
				{
					allQueue = (Hashtable)CacheUtil.getFromLRUCache("SITE_ACTIVE_GROUPS",siteID );
				}
				else
				{
					allQueue = (Hashtable)CacheUtil.getFromLRUCache("SITE_ALL_GROUPS",siteID );
				}
				if(allQueue == null)
				{
					allQueue = new Hashtable();
					DataObject doObj = getAllQueuesDO(siteID,onlyActive);
					// An empty result still yields an empty map, and that empty map is cached like
					// any other.
					if(!doObj.isEmpty() && doObj.containsTable("QueueDefinition")){
						Iterator it = doObj.getRows("QueueDefinition");
						while(it.hasNext()) {
							Row row=(Row)it.next();
							allQueue.put((Long)row.get("QUEUEID") , (String)row.get("QUEUENAME"));
						}
					}
					// The entry is registered against QueueDefinition so the cache ties it to that
					// table.
					ArrayList tableNames = new ArrayList();   
					  tableNames.add("QueueDefinition");
					if(onlyActive)
					{
						CacheUtil.addToLRUCache("SITE_ACTIVE_GROUPS",siteID,allQueue,tableNames);
					}
					else
					{
						CacheUtil.addToLRUCache("SITE_ALL_GROUPS",siteID,allQueue,tableNames);
					}
				}	
            }
        }
        logger.log( Level.FINE, " QueryDefinition : {0}", allQueue);
        return allQueue;
    }
	/**
	 * Default separator is a comma and a space.
	 */
	public HashMap getAllQueuesWithSite() throws Exception{
        return getAllQueuesWithSite(", ");
    }

	/**
	 * Builds a map of group id to "group name + separation + site name" from the site-group model
	 * JSON. Each key is a site id string, and each value is an array holding the site name at
	 * index 0 and an object of group id to array with the group name at index 0 at index 1. Site
	 * "0" gives the bare name. For example, site "5" named S with group "12" named G gives 12
	 * mapped to "G, S". The cache key ignores separation, so the cached map keeps the separator
	 * used when it was first built.
	 */
	public HashMap getAllQueuesWithSite(String separation) throws Exception{
        HashMap queuesWithSite = new LinkedHashMap();
        queuesWithSite = (HashMap)CacheUtil.getFromCache("ALLGROUP_SITENAME");
        if (queuesWithSite == null) {
            queuesWithSite = new LinkedHashMap();
            JSONObject allGroupJSON = ServiceDeskUtil.getInstance().getSiteGroupModel();
            // When the model is null, an empty map is returned and nothing is cached, so the next
            // call tries again.
            if(allGroupJSON != null){
                Iterator i1= allGroupJSON.keys();
                while(i1.hasNext()){
                    String siteIdStr = (String)i1.next();
                    JSONArray arrSites = allGroupJSON.getJSONArray(siteIdStr);
                    String siteName =(String)arrSites.get(0);
                    JSONObject groupJsonObject =arrSites.optJSONObject(1);
                    if(groupJsonObject != null){
                        Iterator i2= groupJsonObject.keys();
                        while(i2.hasNext()){
                            String groupId = (String)i2.next();
                            Long groupIdLong = Long.valueOf(groupId);
                            StringBuffer temp = new StringBuffer();
                            if(siteIdStr.equals("0")) {
                                temp.append((String)groupJsonObject.getJSONArray(groupId).get(0));
                            }
                            else {
                                temp.append((String)groupJsonObject.getJSONArray(groupId).get(0)).append(separation).append(siteName);
                            }
                            // Values are StringBuffer objects, not Strings, so callers must
                            // convert them before comparing with names.
                            queuesWithSite.put(groupIdLong,temp);
                        }
                    }
                }
                // The entry depends on site, organization, group and site settings tables.
                ArrayList tableNames = new ArrayList();   
                tableNames.add("SiteDefinition");
                tableNames.add("SDOrganization");
                tableNames.add("QueueDefinition");
                tableNames.add("SiteConfigSettings");
                CacheUtil.addToCache("ALLGROUP_SITENAME",queuesWithSite,tableNames);
            }
        }
        return queuesWithSite;
    }
    /**
     * Returns active groups of one site, ordered by CompareImpl. A null or 0 siteID selects groups
     * with no site, matching getAllQueuesDO's handling of those values.
     */
    public TreeMap getSiteGroupsAsTree (Long siteID) throws Exception{
        TreeMap allQueue = new TreeMap(new CompareImpl());
        Criteria siteCriteria = null;
        DataObject queueDO =null;
        if(siteID != null && siteID != 0L) {
            siteCriteria = new Criteria(Column.getColumn("QueueDefinition","SITEID"),siteID,QueryConstants.EQUAL);
            queueDO = getAllQueuesDO(siteID);
        }
        else {
            queueDO = getAllQueuesDO(null);
            siteCriteria = new Criteria(Column.getColumn("QueueDefinition","SITEID"),null,QueryConstants.EQUAL);
        }
        if(!queueDO.isEmpty() && queueDO.containsTable("QueueDefinition")){
            // The rows are filtered by site again here, although getAllQueuesDO has already
            // narrowed them to the same site.
            Iterator it = queueDO.getRows("QueueDefinition",siteCriteria);
            while(it.hasNext()) {
                Row row = (Row)it.next();
                allQueue.put((Long)row.get("QUEUEID") , (String)row.get("QUEUENAME"));
            }
        }
        logger.log( Level.FINE, " QueryDefinition : {0}", allQueue);
        return allQueue;
    }
    /**
     * Queries QueueDefinition directly with no ISDELETED filter, so deleted groups are included,
     * unlike the cached builders. Each name gets ", site" appended when the group's site resolves
     * to a name.
     */
    public TreeMap getAllQueuesWithSiteAsTree() throws Exception{
        TreeMap allQueue = new TreeMap(new CompareImpl());
        SelectQuery sql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        sql.addSelectColumn(Column.getColumn("QueueDefinition","*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"), true));

        DataObject doObj = DataAccessUtil.getInstance().get(sql);
        HashMap siteHash = (HashMap)HdServiceDeskUtil.getInstance().getAllSite();
        logger.log(Level.INFO,"siteHash===>>"+siteHash);
        if(!doObj.isEmpty() && doObj.containsTable("QueueDefinition")){
            Iterator it = doObj.getRows("QueueDefinition");
            while(it.hasNext()) {
                Row row = (Row)it.next();
                 String siteName = (String)siteHash.get(row.get("SITEID"));

                 // A missing site or the literal text "null" both count as no site, so the bare
                 // group name is used.
                 if(siteName != null && !siteName.equals("null")){
                        siteName = ", "+siteName;
                     }
                     else {
                        siteName = "";
                     }
                allQueue.put((Long)row.get("QUEUEID") , (String)row.get("QUEUENAME")+siteName);
            }
        }
        logger.log(Level.INFO, " QueryDefinition : {0}", allQueue);
        return allQueue;
    }
    /**
     * Active groups across all sites, each labelled through getQueueNameWithSite.
     */
    public TreeMap getAllQueuesAsTree() throws Exception{
        TreeMap allQueue = new TreeMap(new CompareImpl());
        DataObject doObj = getAllQueuesDO(-1L);
        logger.log( Level.FINE, " In getAllQueuesAsTree and do is : "+doObj);
        if(!doObj.isEmpty() && doObj.containsTable("QueueDefinition")){
            Iterator it = doObj.getRows("QueueDefinition");
            while(it.hasNext()) {
                Row row=(Row)it.next();
				Long siteID =(Long)row.get("SITEID");
				String queueName = (String)row.get("QUEUENAME");
				allQueue.put((Long)row.get("QUEUEID") , getQueueNameWithSite(siteID,queueName,doObj));
            }
        }
        logger.log( Level.FINE, " QueryDefinition : {0}", allQueue);
        return allQueue;
    }
	/**
	 * Appends ", site name" when siteID is set and the site lookup returns a name; otherwise the
	 * bare queue name comes back. The doObj argument is not read.
	 */
	public String getQueueNameWithSite(Long siteID , String queueName , DataObject doObj) throws Exception{
			String modifiedGroup =null;
			if(siteID != null ) {
				String siteName = HdServiceDeskUtil.getInstance().getSiteName(siteID);
					if(siteName != null ) {
						modifiedGroup = queueName+", "+siteName;
					}
					else modifiedGroup = queueName;
			}
			else modifiedGroup = queueName;
			logger.log(Level.INFO,"In getQueueNameWithSite and modifiedGroup is {0}",modifiedGroup);
			return modifiedGroup;
		}

    /*
     * To fetch the support group Data Object for the given site ID
     * When site ID is 0 this method returns support groups without sites
     * When site ID is -1 this method returns all the support groups
     * @Param siteID - siteID
     * @Return DataObject - Support group data
     */
    public DataObject getAllQueuesDO(Long siteID) throws Exception {
        return getAllQueuesDO(siteID,true);
    }
    /**
     * 0 is folded into null so both mean groups without a site, and -1 returns the cached
     * DataObject itself. Any other id copies the matching rows into a fresh DataObject. For
     * example, siteID 0 gives the criterion SITEID = null and only unassigned groups.
     */
    public DataObject getAllQueuesDO(Long siteID,Boolean onlyActive) throws Exception {
        DataObject cachedQueueDO = getAllQueuesDOFromCache(onlyActive); //All support groups are fetched from cache
        Criteria queueCriteria = null;
        if(siteID != null && siteID.equals(0L)) {
            siteID = null;
        }
        if(siteID != null && siteID == -1L){
            return cachedQueueDO; //When all the supports groups(across sites are required without site criteria)are needed this method returns the all supports groups cached Dataobject.
        }
        queueCriteria = new Criteria(Column.getColumn("QueueDefinition","SITEID"),siteID,QueryConstants.EQUAL);
        Iterator itr = cachedQueueDO.getRows("QueueDefinition",queueCriteria);
        DataObject modifiedQueueDOForSite = ResourcesUtil.getInstance().constructDataObject();
        while(itr.hasNext()){
            Row queueRow = (Row)itr.next();
            modifiedQueueDOForSite.addRow(queueRow);
        }
        return modifiedQueueDOForSite; //DataObject with support groups belongs to the provided site ID will be returned from this method.
    }
    /**
     * Loads the active or the all-groups DataObject, cached under separate keys and tied to
     * QueueDefinition and SiteConfigSettings. Only QUEUEID, QUEUENAME, SITEID and ISDELETED are
     * selected, ordered by name, so callers can read only those columns. It checks the cache again
     * inside the lock, as getAllQueues does.
     */
    private DataObject getAllQueuesDOFromCache(Boolean onlyActive) throws Exception{
        DataObject queueDO = null;
        List tableNames =  new ArrayList(2);
        tableNames.add("QueueDefinition");
        tableNames.add("SiteConfigSettings"); 
		if(onlyActive)
		{
			queueDO = (DataObject)CacheUtil.getFromCache("QUEUEDEF_DO", tableNames, false);
		}
		else
		{
			queueDO = (DataObject)CacheUtil.getFromCache("ALLQUEUES_DO", tableNames, false);
		}
        
        if(queueDO == null)
        {
            synchronized (this) 
            {
                if(onlyActive)
				{
					queueDO = (DataObject)CacheUtil.getFromCache("QUEUEDEF_DO", tableNames, false);
				}
				else
				{
					queueDO = (DataObject)CacheUtil.getFromCache("ALLQUEUES_DO", tableNames, false);
				}
				if(queueDO == null)
				{
					SelectQuery sq = new SelectQueryImpl(Table.getTable("QueueDefinition"));
					sq.addSelectColumn(Column.getColumn("QueueDefinition","QUEUEID"));
					sq.addSelectColumn(Column.getColumn("QueueDefinition","QUEUENAME"));
					sq.addSelectColumn(Column.getColumn("QueueDefinition","SITEID"));
					sq.addSelectColumn(Column.getColumn("QueueDefinition","ISDELETED"));
					if(onlyActive)
					{
						sq.setCriteria(new Criteria(Column.getColumn("QueueDefinition","ISDELETED"), false, QueryConstants.EQUAL));
					}
					sq.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"), true));
					queueDO = DataAccessUtil.getInstance().get(sq);
					if(onlyActive)
					{
						CacheUtil.addToCache("QUEUEDEF_DO", queueDO, tableNames);
					}
					else
					{
						CacheUtil.addToCache("ALLQUEUES_DO", queueDO, tableNames);
					}
				}	
            }
        }
        return queueDO;
    }
    /**
     * Adds one Queue_Technician row per technician id string to the given DataObject and does not
     * persist it. A non-numeric id fails with NumberFormatException partway through, leaving
     * earlier rows added.
     */
    public DataObject addTechsToQDO (DataObject dObject, Object queueID,  String[] qTechnicians) throws Exception{
        Row techRow;
        Long techId; 
        for(int i=0; i<qTechnicians.length; i++){
            techRow = new Row("Queue_Technician");
            techRow.set("QUEUEID", queueID);
            techId = new Long(qTechnicians[i]);
            techRow.set("TECHNICIANID", techId);
            dObject.addRow(techRow);
        }
        return dObject;
    }
    // To get queues mapped to a technician
     public DataObject getTechnicianQueueDO(Long technicianID) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Queue_Technician"));
        sql.addJoin(new Join("Queue_Technician", "QueueDefinition", new String[] { "QUEUEID" },new String[] { "QUEUEID" }, QueryConstants.LEFT_JOIN));
        Criteria crit = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), technicianID, QueryConstants.EQUAL);
        crit=crit.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, QueryConstants.EQUAL));
        sql.setCriteria(crit);
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
        return DataAccessUtil.getInstance().get(sql);
    }
    /**
     * Replaces a technician's group memberships. Existing Queue_Technician rows are deleted in the
     * store at once, while the new rows are only added to dobj1, so they exist only after the
     * caller persists it. If dobj1 lacks the table, nothing changes.
     */
    public DataObject updateQueuesOfTech(DataObject dobj1,Long technicianID,String queues[]) throws Exception{
        if(dobj1.containsTable("Queue_Technician")){
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"),technicianID,QueryConstants.EQUAL));
            addQueuesToTech(dobj1,technicianID,queues);
        }
        return dobj1;
    }
    public DataObject addQueuesToTech(DataObject dObject,Long technicianID,String[] queues) throws Exception{
        Row techRow;
        for(int i=0;i<queues.length;i++) {
            techRow = new Row("Queue_Technician");
            techRow.set("TECHNICIANID", technicianID);
            techRow.set("QUEUEID", new Long(queues[i]));
            dObject.addRow(techRow);
        }
        return dObject;
    }

    /**
     * Removes the work order's group mapping. The current group is read before the delete so the
     * history can record it as the previous value. History is written only when a mapping existed
     * and addHistory is set.
     */
    public void deleteRequestFromQueue(Long workorderID,Long loggedUserID,boolean addHistory,String causeForDeleteFromQueue) throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder_Queue","WORKORDERID"),workorderID,QueryConstants.EQUAL);
        DataObject dObject = DataAccessUtil.getInstance().get("WorkOrder_Queue",criteria);
        Long qID=null;
        if(dObject.containsTable("WorkOrder_Queue")){
            qID = (Long)dObject.getFirstValue("WorkOrder_Queue","QUEUEID");
        }
        ResourcesUtil.getInstance().delete(criteria);
        if(addHistory && qID != null){
            addQueueHistory(workorderID,qID.toString(),null,loggedUserID,causeForDeleteFromQueue);
        }
    }
    /**
     * Assigns a work order to a group, where queueID 0 means remove and null means no change.
     * Given an existing mapping, a different non-zero id updates it, resets ISESCALATED and
     * CREATEDTIME, and writes history; 0 deletes it; the same id changes nothing. Without a
     * mapping, a non-zero id adds one. The DataObject is then updated and the group notification
     * runs while a mapping remains.
     */
    public void addRequestIntoQueue(Long workorderID,Long queueID,Long loggedUserID,boolean addHistory,String causeForDeleteFromQueue) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),workorderID,QueryConstants.EQUAL);
        DataObject dObject = WorkOrderUtil.getInstance().getForWorkOrderPersonality(criteria);
        Long oldqID=null;
        
        if (dObject.containsTable("WorkOrder_Queue")) {
            oldqID = (Long)dObject.getFirstValue("WorkOrder_Queue","QUEUEID");
            if(queueID != null && !queueID.equals(new Long(0)) && !oldqID.equals(queueID)){
                dObject.set("WorkOrder_Queue", "QUEUEID", queueID);			
                dObject.set("WorkOrder_Queue", "ISESCALATED", new Boolean(false));
                dObject.set("WorkOrder_Queue", "CREATEDTIME", new Long(System.currentTimeMillis()));
                if(addHistory)
                    addQueueHistory(workorderID,oldqID.toString(),queueID.toString(),loggedUserID,causeForDeleteFromQueue);
            }
            else if(queueID != null && queueID.equals(new Long(0))){
                // Deletes the mapping in the store with history always on, whatever addHistory is,
                // then drops the rows from the in-memory DataObject so it matches the store before
                // the update below.
                deleteRequestFromQueue(workorderID,loggedUserID,true,causeForDeleteFromQueue );
                dObject.deleteRows("WorkOrder_Queue", null);
            }
        }
        else{
            if(queueID != null && !queueID.equals(new Long(0))){
                Row qRow = new Row("WorkOrder_Queue");
                qRow.set("WORKORDERID", workorderID);
                qRow.set("QUEUEID", queueID);
                qRow.set("CREATEDTIME", new Long(System.currentTimeMillis()));
                dObject.addRow(qRow);
                if(addHistory)
                    addQueueHistory(workorderID,null,queueID.toString(),loggedUserID,causeForDeleteFromQueue);
            }
        }
       
        DataObject updatedDO = ResourcesUtil.getInstance().update(dObject);
	// Runs whenever a mapping is still present after the update, including when the same group was
	// passed again. After a removal the table is absent, so nothing is sent.
	if(updatedDO.containsTable("WorkOrder_Queue")){
		checkAndSendQNotification(workorderID);
	}
    }
    
    /**
     * Writes one WorkOrderHistory row and one WorkOrderHistoryDiff row for column QUEUEID with the
     * previous and current ids as strings, null meaning no group. The diff row takes HISTORYID
     * from the history row, and both rows are added together in one DataObject.
     */
    public DataObject addQueueHistory(Long workorderID,String previousQId,String currentQId,Long loggedUserID, String causeForDeleteFromQueue) throws Exception{
        DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
        Row qhistoryRow = new Row("WorkOrderHistory");
        qhistoryRow.set("WORKORDERID", new Long(workorderID.longValue()));
        qhistoryRow.set("OPERATIONOWNERID", loggedUserID);
        qhistoryRow.set("OPERATION", "UPDATE");
        qhistoryRow.set("DESCRIPTION", causeForDeleteFromQueue);
        qhistoryRow.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
        historyDO.addRow(qhistoryRow);              
        Row diffQRow = new Row("WorkOrderHistoryDiff");
        diffQRow.set("HISTORYID", qhistoryRow.get("HISTORYID"));
        diffQRow.set("COLUMNNAME", "QUEUEID");
        diffQRow.set("CURRENT_VALUE", currentQId);
        diffQRow.set("PREV_VALUE", previousQId);
        historyDO.addRow(diffQRow);
        return ResourcesUtil.getInstance().add(historyDO);
    }
    
	/**
	 * Runs only when the notification filter passes; otherwise neither the mail nor the bot
	 * message is sent. With the filter passed, the mail depends on the EMail_Tech_On_ReqAddToQ
	 * setting, while the bot notification to the group is sent regardless of that setting.
	 */
	public void checkAndSendQNotification(Long workOrderID ) throws Exception
	{
	
	boolean notify = NotificationStringParser.getInstance().isNotificationEnabled("EMail_Tech_On_ReqAddToQ");
	DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(workOrderID);
	boolean filter = HdServiceDeskUtil.getInstance().checkNotificationFilter(woDO);
	if(!filter)
	{
		logger.log( Level.INFO, " Notify Filter condition matched. Hence not sending the queue notification for request ID {0}", workOrderID.toString());
		return;
	}
	if(notify){

		getInstance().notifyQueueTechnicians(workOrderID, "QueueReqTechNotify_E-Mail");
	}
	// Assumes the work order has a WorkOrder_Queue row, as it does when called from
	// addRequestIntoQueue.
	Row row  = woDO.getRow("WorkOrder_Queue");
	Long supportGroupID  = row.getLong("QUEUEID");
	SDPBotUtil.getInstance().notifySupportGroup("request",workOrderID, "QueueReqTechNotify_E-Mail", supportGroupID);
	
    }
	public void checkAndSendQEditNotification(Long workOrderID ) throws Exception
	{
		checkAndSendQEditNotification( workOrderID , null);
	}
	public void checkAndSendQEditNotification(Long workOrderID, String operationDetail) throws Exception
    {
		checkAndSendQEditNotification( workOrderID , operationDetail , null);
	}
    /**
     * Same filter check as checkAndSendQNotification but for edits, controlled by
     * EMail_Tech_On_ReqEditToQ, with no bot notification. The updated properties are forwarded
     * only when present, through the matching overload.
     */
    public void checkAndSendQEditNotification(Long workOrderID, String operationDetail, String updatedRequestProperties ) throws Exception {
        
        boolean notify = NotificationStringParser.getInstance().isNotificationEnabled("EMail_Tech_On_ReqEditToQ");

        DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(workOrderID);
        boolean filter = HdServiceDeskUtil.getInstance().checkNotificationFilter(woDO);
        if(!filter)
        {
            logger.log(Level.INFO, " Notify Filter condition matched. Hence not sending the queue notification for request ID {0}", workOrderID.toString());
            return;
        }
	if(notify){
            if(updatedRequestProperties != null){
               getInstance().notifyQueueTechnicians(workOrderID, "EditQueueReqTechNotify_E-Mail", operationDetail, updatedRequestProperties);
            }else{
                getInstance().notifyQueueTechnicians(workOrderID, "EditQueueReqTechNotify_E-Mail", operationDetail);
            }
        }
    }
    
    /**
     * Returns ids of every group with exactly this name across all sites, deleted groups included.
     */
    public ArrayList getQueuesOfName(String queueName) throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
        Criteria c = new Criteria (Column.getColumn("QueueDefinition", "QUEUENAME"),queueName,QueryConstants.EQUAL);
        sql.setCriteria(c);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        Iterator itr = dob.getRows("QueueDefinition");
        ArrayList al = new ArrayList();
        while(itr.hasNext()){
            al.add(((Row)itr.next()).get("QUEUEID"));
        }
        return al;
    }
    
    /**
     * 
     * @param queueName
     * @return Gives corresponding group Id
     */
    public String getQueueID(String queueName,Long siteID){
        // "-1" is returned when no group matches or the lookup throws.
        Object queueID = "-1";
        try{
            String tableName = "QueueDefinition";
            if(siteID != null && !siteID.equals("") && !siteID.equals("0")){
                // Resolves the site through getReferedSiteID before matching.
                siteID =  AdminOperationalUtil.getInstance().getReferedSiteID(siteID, 4);
            }
            Criteria c1 = new Criteria(new Column(tableName,"QUEUENAME"),queueName,QueryConstants.LIKE,false);
            // A null siteID matches only groups with no site.
            Criteria c2 = new Criteria(new Column(tableName,"SITEID"),siteID,QueryConstants.EQUAL);
            c1 = c1.and(c2);
            queueID = DBUtilities.getInstance().getResultObject(tableName, c1, "QUEUEID");
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception when getting queue id for queue name "+queueName,e);
        }
       return queueID == null ? "-1" : String.valueOf(queueID) ;
    }
	/**
	 * Reads the name straight from the table, deleted groups included; null on no match or error.
	 */
	public String getQueueName(Long groupId)
	{
		String queueName = null;
		try{
			Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId , QueryConstants.EQUAL);
			queueName = (String)DBUtilities.getInstance().getResultObject("QueueDefinition",crit,"QUEUENAME");
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO,"Exception occured while Support Group name for the given group {0}.. {1}",new Object[]{groupId,ex});
		}
		return queueName;
	}
	/**
	 * Uses the cached active-groups map, so a deleted or unknown group, or a null queueID, gives
	 * "-1". A null siteID is widened to -1, meaning all sites.
	 */
	public String getQueueName(Long queueID, Long siteID) throws Exception{
		if(siteID == null)
		{
			siteID = -1l;
		}
		String queueName = "-1";
        Hashtable allQueue = getAllQueues(siteID);
        if(queueID != null && allQueue.containsKey(queueID))
		{
			queueName = (String)allQueue.get(queueID);
		}
        return queueName;
    }
	/**
	 * Caches the list of active group ids under ALL_ACTIVE_QUEUES, tied to QueueDefinition.
	 */
	public ArrayList getActiveQueueIdsFromCache() throws Exception
	{
		ArrayList activeQueueIds = (ArrayList)CacheUtil.getFromCache("ALL_ACTIVE_QUEUES");
		if(activeQueueIds == null)
		{
			activeQueueIds = new ArrayList();
			Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false , QueryConstants.EQUAL);
			DataObject dob = DataAccessUtil.getInstance().get("QueueDefinition",crit);
			Iterator itr = dob.get("QueueDefinition","QUEUEID");
			while(itr.hasNext()){
				activeQueueIds.add((Long)itr.next());
			}
			List tableNames=new ArrayList();
			tableNames.add("QueueDefinition");
			CacheUtil.addToCache("ALL_ACTIVE_QUEUES",activeQueueIds,tableNames);
		}			
		return activeQueueIds;
	}
	/**
	 * Any error while loading the list is logged and treated as not active.
	 */
	public boolean isActiveGroup(Long queueId)
	{
		boolean isActiveGroup = false;
		try
		{
			ArrayList activequeueIds = getActiveQueueIdsFromCache();
			isActiveGroup = activequeueIds.contains(queueId);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception occured while checking support group is Avtive group or not.. {0}",e);
		}
	return isActiveGroup;
	}
	/**
	 * Resolves a group from API input for a work order within the referred site. First the id is
	 * looked up among the site's active groups. If that fails and a name is given, the name is
	 * matched among active groups. Failing that, the current group is kept when its name, active
	 * or not, equals the given name ignoring case. For example, id 9 unknown with name "Net" falls
	 * through to the name search.
	 */
	public Long validateAndGetGroupIdForWorkOrderAPI(JSONObject groupJSON, Long siteId, Long currentGroupId) throws Exception{
		Long groupId = groupJSON.optLong("id", -1);
		String groupName = groupJSON.optString("name",null);
		siteId = ServiceDeskUtil.getInstance().getReferedSiteID(siteId,4);
		Long groupIdToReturn = null;
		if(!groupId.equals(-1l))
		{
			DataObject activeQueueDO = getAllQueuesDO(siteId);
			Criteria cr = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId,QueryConstants.EQUAL);
			Row row = activeQueueDO.getRow("QueueDefinition",cr);
			if(row != null){
				groupIdToReturn =  groupId;
			}
		}
		if(groupIdToReturn == null && groupName != null)
		{
			DataObject activeQueueDO = getAllQueuesDO(siteId);
			Criteria cr = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), groupName,QueryConstants.EQUAL, false);
			Row row = activeQueueDO.getRow("QueueDefinition",cr);
			if(row != null){
				groupIdToReturn = (Long)row.get("QUEUEID");
			}
			if(groupIdToReturn == null && currentGroupId != null)
			{
				DataObject allQueueDO = getAllQueuesDO(siteId,false);
				cr = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), currentGroupId,QueryConstants.EQUAL);
				row = allQueueDO.getRow("QueueDefinition",cr);
				if(row != null){
					String currentGroupName = (String) row.get("QUEUENAME");  
					if(groupName.equalsIgnoreCase(currentGroupName)){
						groupIdToReturn = currentGroupId;
					}
				}
			}
		}
		return groupIdToReturn;
	}
	/**
	 * Like validateAndGetGroupIdForWorkOrderAPI, but a given id stops the name search entirely. An
	 * id equal to currentGroupId is accepted even if it is not an active group of the site. For
	 * example, id 7 with current 7 returns 7 even after group 7 is deleted, while id 8 not in the
	 * site returns null.
	 */
	public Long validateAndGetGroupIdForAPI(JSONObject groupJSON, Long siteId, Long currentGroupId) throws Exception{
		Long groupId = groupJSON.optLong("id", -1);
		String groupName = groupJSON.optString("name",null);
		siteId = ServiceDeskUtil.getInstance().getReferedSiteID(siteId,4);
		Long groupIdToReturn = null;
		if(!groupId.equals(-1l))
		{
			if(groupId.equals(currentGroupId)){
				groupIdToReturn = currentGroupId;
			}
			DataObject activeQueueDO = getAllQueuesDO(siteId);
			Criteria cr = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId,QueryConstants.EQUAL);
			Row row = activeQueueDO.getRow("QueueDefinition",cr);
			if(row != null){
				groupIdToReturn =  groupId;
			}
		} else if(groupName != null){
			DataObject activeQueueDO = getAllQueuesDO(siteId);
			Criteria cr = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), groupName,QueryConstants.EQUAL, false);
			Row row = activeQueueDO.getRow("QueueDefinition",cr);
			if(row != null){
				groupIdToReturn = (Long)row.get("QUEUEID");
			}
			if(groupIdToReturn == null && currentGroupId != null)
			{
				DataObject allQueueDO = getAllQueuesDO(siteId,false);
				cr = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), currentGroupId,QueryConstants.EQUAL);
				row = allQueueDO.getRow("QueueDefinition",cr);
				if(row != null){
					String currentGroupName = (String) row.get("QUEUENAME");  
					if(groupName.equalsIgnoreCase(currentGroupName)){
						groupIdToReturn = currentGroupId;
					}
				}
			}
		}
		return groupIdToReturn;
	}
	/**
	 * Returns {id, name} for a group across all sites, deleted ones included, or null when the id
	 * is null or unknown.
	 */
	public JSONObject getTrimmedSupportGroupForAPI(Long groupId,Boolean selectAll) throws Exception{
		JSONObject groupJSON = null;
		if(groupId != null ){
			String groupName = null;
			Hashtable allQueue = getAllQueues(-1L,false);
			if(groupId != null && allQueue.containsKey(groupId)){
				groupName = (String)allQueue.get(groupId);
			}
			if(groupName != null){
				groupJSON= new JSONObject().put("id", groupId).put("name", groupName);
			}
		}
        return groupJSON;
	}
	/**
	 * Rows are cast to Long keys and String values, so the two columns must hold those types.
	 */
	private Hashtable getAsHashtable(DataObject dObject, String iterateTableName, String keyColumn, String valueColumn)
            throws Exception{
        Hashtable result = new Hashtable();
        Iterator it = dObject.getRows(iterateTableName);
        while(it.hasNext())
        {
            Row row=(Row)it.next();
            if(row != null)
            {
                result.put((Long)row.get(keyColumn), (String)row.get(valueColumn));
            }
        }
        return result;
    }
	/**
	 * Uses the all-groups DataObject, so deleted groups still resolve. The id is expected to exist
	 * there, since the row is read without a null check.
	 */
	public Long getSiteIDForQueueID(Long queueID) throws Exception{
		Long toReturn = null;
		DataObject dObj  = getAllQueuesDOFromCache(false);
		if(dObj != null)
		{
			Row row = dObj.getRow("QueueDefinition",new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"),queueID,QueryConstants.EQUAL));
			toReturn = row.getLong("SITEID");
		}
		return toReturn;
	}


	/**
	 * Checks the request bean's group against its site. No group, or an update that changed
	 * neither site nor group, skips the check. Otherwise the group is resolved through
	 * validateAndGetGroupIdForWorkOrderAPI. If nothing resolves, SITE_GROUP_MISMATCH is thrown; if
	 * it does, the group is replaced by one holding only the resolved id.
	 */
	public void validateSG(Map<String,FieldDiff> diff,EntityBeanObject newBean, EntityOperation operation) throws Exception{
	if(newBean.isNull("group")){
		return;
	}
		if(EntityOperation.UPDATE.equals(operation) && diff != null && !diff.containsKey("site") && !diff.containsKey("group")){
			return;
		}
	Long siteID = newBean.optJSONObject("site") != null?newBean.getEntityBeanObject("site").getId():null;
	JSONObject groupJson = newBean.optJSONObject("group");
	Long groupId  = qUtil.validateAndGetGroupIdForWorkOrderAPI(groupJson, siteID, null);
	if(groupId ==null){
		throw new SDPAPIException(APICodes.CodeEnum.SITE_GROUP_MISMATCH.getCode()); 
	}
	newBean.merge(new JSONObject().put("group",new JSONObject().put("id",groupId)));
	}

	
/**
 * Clears the same six referring columns as handleGroupDeletion; each reset handles its own errors,
 * so one failing table does not stop the rest.
 */
public void handleOnDeleteSetNull(Long queueID){
	resetGroupField(queueID, "ChangeTplt_DefaultValues", "GROUPID");
	resetGroupField(queueID,"RequestTemplate_Fields","GROUPID");
	resetGroupField(queueID,"SLA_WOStates","QUEUEID");
	resetGroupField(queueID,"SWorkOrderStates","QUEUEID");
	resetGroupField(queueID,"TaskTemplateDetails","GROUPID");
	resetGroupField(queueID,"TaskTemplateDetails","MARKEDGROUP");
}

/**
 * Deletes rows that depend on a group. EscalateToMediator rows are matched through a subquery on
 * this group's QueueEscalation rows, so that delete must run while those escalation rows still
 * exist. Role mappings and technician mappings are removed by QUEUEID.
 */
public void handleOnDeleteCascade(Long queueID) throws Exception{
	SelectQuery subQuery = new SelectQueryImpl(Table.getTable("QueueEscalation"));
	subQuery.addSelectColumn(Column.getColumn("QueueEscalation", "ESCALATETOID"));
	subQuery.setCriteria(new Criteria(Column.getColumn("QueueEscalation","QUEUEID"),queueID, QueryConstants.EQUAL));
	DerivedColumn subColumn = new DerivedColumn("SUBCOLUMN", subQuery);

	DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("EscalateToMediator","ESCALATETOID"),subColumn, QueryConstants.IN));
	DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("QueueRoleToUserMapping","QUEUEID"),queueID, QueryConstants.EQUAL));
	DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Queue_Technician","QUEUEID"),queueID, QueryConstants.EQUAL));
}

/**
	  * To reset the field that refers the deleted Supportgroup
	  * @param queueid
	  */
	public void handleGroupDeletion(Long queueid){
		resetGroupField(queueid, "ChangeTplt_DefaultValues", "GROUPID");
		resetGroupField(queueid,"RequestTemplate_Fields","GROUPID");
		resetGroupField(queueid,"SLA_WOStates","QUEUEID");
		resetGroupField(queueid,"SWorkOrderStates","QUEUEID");
		resetGroupField(queueid,"TaskTemplateDetails","GROUPID");
		resetGroupField(queueid,"TaskTemplateDetails","MARKEDGROUP");
	}
	
	/**
	 * Sets the column to null wherever it equals queueid. Errors are logged and not rethrown, so
	 * callers keep resetting the other tables.
	 */
	public void resetGroupField(Long queueid,String tableName,String columnName)	
	{
	try
		{
			Criteria criteria = new Criteria(Column.getColumn(tableName, columnName),queueid,QueryConstants.EQUAL);	
			UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn(columnName, null);
			DataAccessUtil.getInstance().update(updateQuery);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			logger.log(Level.INFO,"Exception occurred while resetting the admin configuration for deleted group...: tablename: {0}  #### {1} ",new Object[]{tableName,ex});
		}	
	}

	/**
	 * Resolves the group in an API request for the caller. For a restricted technician, the choice
	 * is limited to the caller's sites, with an exception for the group of a newly applied request
	 * template. The system user skips site checks. An id must name an active group passing those
	 * checks. A name may also match the current value in the database, even when deleted, and the
	 * current group wins when its name matches ignoring case.
	 */
	public Long validateAndGetGroupId(JSONObject groupJson,Long currentValueInDB, Long userId, String siteModule) throws Exception{									 
		Long groupIdToReturn = null;
		Boolean isSystemUser = ServiceDeskUtil.getInstance().getSystemUser().equals(APIContext.getLoggedInUserId());
		APIRequest apiRequest = APIContext.getAPIRequest();
		Long templateGroupID = (Long)apiRequest.getTransientValue("requestTemplateGroup");
		// A missing transient flag counts as the template being unchanged.
		Boolean isTemplateChanged = apiRequest.getTransientValue("isRequestTemplateChanged") !=null ?(Boolean)apiRequest.getTransientValue("isRequestTemplateChanged"):false;
		if(groupJson.has("id")){
			Long groupId = groupJson.optLong("id");
			DataObject allQueuesDO = QueueUtil.getInstance().getAllQueuesDO(-1l);
			Criteria groupCriteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, QueryConstants.EQUAL);
			if(!isSystemUser) {
                if(ServiceDeskUtil.getInstance().isTechnicianCheck(userId) && ServiceDeskUtil.getInstance().isRestrictedAccess(siteModule)){
                    Map userSites = ServiceDeskUtil.getInstance().getUserSites(userId, siteModule);
                    // Limits the choice to the user's site ids for this module.
                    Criteria siteCriteria = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), userSites.keySet().toArray(),QueryConstants.IN); 
                    //if 'Resources having no sites' role is present, group with no site in that resource should get selected
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
                        siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("QueueDefinition", "SITEID"),null,QueryConstants.EQUAL));
                    }
                    groupCriteria = groupCriteria.and(siteCriteria);
                    // When the id asked for is the template's group, the template clause is OR-ed
                    // after the site clause, giving ((id and site) or template id). The ISDELETED
                    // clause below then applies to the whole, so the template group passes the site
                    // check but must still be active.
                    if(groupId.equals(templateGroupID) && (apiRequest.operation == EntityOperation.ADD || (apiRequest.operation == EntityOperation.UPDATE && isTemplateChanged))){
                        groupCriteria = groupCriteria.or(new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), templateGroupID, QueryConstants.EQUAL));
                    }
                }
			}
			groupCriteria = groupCriteria.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, QueryConstants.EQUAL));
			Row row = allQueuesDO.getRow("QueueDefinition",groupCriteria);
			if(row != null){
				return groupId;
			}
		} else if(groupJson.has("name")){
			String groupName = groupJson.optString("name");
			// The name path searches all groups, deleted included, so the OR with currentValueInDB
			// below can still match a deleted current group.
			DataObject allQueuesDO = QueueUtil.getInstance().getAllQueuesDO(-1l,false);
			Criteria groupCriteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), groupName,QueryConstants.EQUAL, false);
			if(!isSystemUser && ServiceDeskUtil.getInstance().isTechnicianCheck(userId) && ServiceDeskUtil.getInstance().isRestrictedAccess(siteModule)) {
				Criteria siteCriteria = getSiteCriteria();
				groupCriteria = groupCriteria.and(siteCriteria);
				if(templateGroupID != null && (apiRequest.operation == EntityOperation.ADD || (apiRequest.operation == EntityOperation.UPDATE && isTemplateChanged))){
					groupCriteria = groupCriteria.or(new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), templateGroupID, QueryConstants.EQUAL)
							.and(new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), groupName, QueryConstants.EQUAL, false)));
				}
			}
			groupCriteria = groupCriteria.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"),false,QueryConstants.EQUAL));
			// Grouping builds left to right, giving (((name and site) or template clause) and not
			// deleted) or the current id. The current group is therefore always a candidate row.
			groupCriteria = groupCriteria.or(new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), currentValueInDB, QueryConstants.EQUAL));
			Iterator<Row> rowIterator = allQueuesDO.getRows("QueueDefinition",groupCriteria);
			// A current group whose name matches returns at once; otherwise the first other match
			// is kept, in the cached order sorted by name.
			while(rowIterator.hasNext()){
				Row groupRow = rowIterator.next();
				Long groupId = (Long)groupRow.get("QUEUEID");
				if(groupId.equals(currentValueInDB)){
					String queueName = (String)groupRow.get("QUEUENAME");
					if(queueName.equalsIgnoreCase(groupName)){
						return currentValueInDB;
					}
				}else{
					if(groupIdToReturn == null){
						groupIdToReturn = groupId;
					}
				}
			}
		}
		return groupIdToReturn;
	}

    /**
     * Returns the site restriction for the logged-in user, or null when none applies. A
     * restriction is built only for users without SDAdmin who either have "Restrict site access"
     * or are site admins on a web request without navigation info, and only under an MSP license
     * for users without SDAccountManager. It then limits SITEID to the user's mapped sites,
     * optionally also allowing groups with no site.
     */
    public static Criteria getSiteCriteria() throws Exception {
        Criteria siteCriteria =  null;
        Object userID = MDHUsers.getInstance().getUserId();
        if(userID != null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            boolean applyUserSiteMappingCriteriaForSDSiteAdmin = APIContext.getAPIRequest().navigationInfo==null && ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && APIContext.getAPIRequest().isFromWebClient();
            if(ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") || applyUserSiteMappingCriteriaForSDSiteAdmin){
                if(ServiceDeskUtil.getInstance().isMSPLicense() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
					SelectQuery subQuery = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
					subQuery.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
					subQuery.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userID,QueryConstants.EQUAL));
					DerivedColumn subColumn = new DerivedColumn("SITEID",subQuery);
					siteCriteria = new Criteria(Column.getColumn("QueueDefinition", "SITEID"),subColumn,QueryConstants.IN);
					if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") || ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
                        siteCriteria = new Criteria(Column.getColumn("QueueDefinition", "SITEID"),null,QueryConstants.EQUAL).or(siteCriteria);
                    }
				}
			}
		}
		return siteCriteria;
	}
	
	/**
	 * Tells whether the current user may use a group. The group must pass getSiteCriteria, and a
	 * group with no site is refused for a site admin on a web request without navigation info. For
	 * example, with no restriction any existing group returns true, while an unknown id returns
	 * false.
	 */
	public boolean isUserAllowed(Long supportGroupId) throws Exception
	{
		SelectQueryImpl sq= new SelectQueryImpl(Table.getTable("QueueDefinition"));
		sq.addSelectColumn(Column.getColumn("QueueDefinition","QUEUEID"));
		sq.addSelectColumn(Column.getColumn("QueueDefinition","SITEID"));
		
		
		Criteria supportGroupCriteria = new Criteria(Column.getColumn("QueueDefinition","QUEUEID"), supportGroupId, QueryConstants.EQUAL).and(getSiteCriteria()); 
		sq.setCriteria(supportGroupCriteria);
		
		DataObject supportGroupDO = DataAccessUtil.getInstance().get(sq);
		
		if(supportGroupDO.containsTable("QueueDefinition"))
		{
			boolean applyUserSiteMappingCriteriaForSDSiteAdmin = APIContext.getAPIRequest().navigationInfo==null && ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && APIContext.getAPIRequest().isFromWebClient();
           if(supportGroupDO.getFirstValue("QueueDefinition", "SITEID") == null && applyUserSiteMappingCriteriaForSDSiteAdmin) {
               return false;
           }
			return true;
		}
		return false;
	}
	
}
