/*
 * Manages dependency groups of service requests: which requests belong to a group (WODependency),
 * directed edges saying one member depends on another (WODependencyMarking), and one last
 * dependent request per group (LastDependentWO). Adding and removing members gathers row changes,
 * HASDEPENDENCY flags and WorkOrderHistory entries into one DataObject that is written in a single
 * update, while a few helpers write their own changes at once. Group lookups go through LRU caches
 * keyed by request and by group, and the LastDependentWO table is cached whole. A read path turns
 * one group's edges into levelled node JSON for a map view, and other methods count members,
 * pending dependencies and permitted members.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.archive.util.SDArchiveQueryUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.TaskReqUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestDependencyUtil {

    private static Logger logger = Logger.getLogger(RequestDependencyUtil.class.getName());

    /**
     * Lazy holder: the nested class is initialized, and the single instance created, only when
     * getInstance first reads INSTANCE; JVM class initialization makes that creation happen once
     * even with concurrent callers.
     */
    private static class InstanceHolder {
        public static final RequestDependencyUtil INSTANCE = new RequestDependencyUtil();
    }

    public static RequestDependencyUtil getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Marks dependReq as depending on parentReq, as a WODependencyMarking row with DEPENDSONID
     * parentReq and DEPENDENTID dependReq, inside the group of entityid rather than a group looked
     * up from either request. Checks run in order: archived, trashed, completed dependent on a
     * pending parent, then cycles; each failure is a ServiceDeskException that gets a UI message
     * attached below and is rethrown. Any other exception is logged and becomes a false return.
     */
    public Boolean addRequestDependencies(Long parentReq, Long dependReq, Long entityid) throws Exception {
        try {
        Long depGrpId = getDependentGrpId(entityid);
        String dependentStatus = WorkOrderUtil.getInstance().getWorkOrderStatus(dependReq.toString());
        String parentStatus = WorkOrderUtil.getInstance().getWorkOrderStatus(parentReq.toString());
        // getWorkOrderStatus gives null for a request with no active status, which is read here as
        // archived.
        if (parentStatus == null || dependentStatus == null) {
            throw new ServiceDeskException("Cannot mark/modify dependency for archived request");
        }
        // checkTrash returning false for either request stops the marking before any other check.
        if (!WorkOrderUtil.getInstance().checkTrash(parentReq) || !WorkOrderUtil.getInstance().checkTrash(dependReq)) {
            throw new ServiceDeskException("Cannot modify dependency for trashed request");
        }
        // Example: a completed dependent with a pending parent is refused; a pending dependent of
        // a completed parent, or two requests in the same state, pass.
        boolean isPendingDepReq = HdServiceDeskUtil.getInstance().getIsPending(new Long(dependentStatus));
        boolean isPendingParentReq = HdServiceDeskUtil.getInstance().getIsPending(new Long(parentStatus));
        if (!isPendingDepReq && isPendingParentReq) {
            throw new ServiceDeskException("Cannot mark dependency between pending parent and completed request");
        }
        // The cycle check reads the group's stored edges from the database, so it has to run
        // before the new row is queued in dob.
        boolean isCyclicDep = checkRequestCyclicDependency(parentReq, dependReq, depGrpId);
        if (isCyclicDep) {
            throw new ServiceDeskException("Cannot mark/modify cyclic dependencies");
        }
        DataObject dob = ResourcesUtil.getInstance().constructDataObject();
        requestDependencyMarking(parentReq, dependReq, depGrpId, dob);
        ResourcesUtil.getInstance().update(dob);
        // When parentReq currently holds the last dependent role, the new dependent takes it over;
        // this runs after the main update and writes on its own, and its errors are only logged,
        // so the marking stays even if this step fails.
        if (isLastDependentRequest(parentReq)) {
            alterLastDependentReq(dependReq, depGrpId);
        }
        return true;
        }
        catch (ServiceDeskException sde) {
            // The exception text is matched by substring to choose the resource key, so changing
            // any message thrown above needs the same change here; an unmatched message is
            // rethrown without a status form.
            if(sde.getMessage().contains("Cannot mark dependency between pending parent and completed request")) {
                 sde.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "sdp.requests.pendingandcompleted.cannotmark.infomsg"));
            } else if (sde.getMessage().contains("Cannot modify dependency for trashed request")) {
                 sde.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "sdp.requests.trashed.cannotmark.infomsg"));
            } else if (sde.getMessage().contains("Cannot mark/modify dependency for archived request")) {
                 sde.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "sdp.requests.archived.cannotmark.infomsg"));
            }  else if (sde.getMessage().contains ("Cannot mark/modify cyclic dependencies")) {
                     sde.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "sdp.task.markdependencies.error"));
            }
            throw sde;
        }
        catch(Exception e) {
            // Errors other than the validation failures are logged with the exception and reported
            // as false rather than thrown.
            logger.log(Level.INFO, "Error while marking dependency of workorderID : " + dependReq + " on workorderID : " + parentReq, e);
            return false;
        }
     }

    /**
     * Removes the edge between the two requests in whichever direction it is stored, inside the
     * group reached through dependentID. WODependency membership rows and HASDEPENDENCY flags stay
     * as they are, and errors are logged rather than rethrown.
     */
    public void deleteRequestDependencies(Long dependentID, Long parentId) throws Exception {
        try {
            SelectQueryImpl subSQL = getDependencySQL(dependentID);
            DataObject dob = DataAccessUtil.getInstance().get(subSQL);
            // The left join brings the group's marking rows in with dependentID's WODependency
            // row, so when dependentID has no group, or the group has no edges, nothing is deleted
            // or written.
            if (dob != null && !dob.isEmpty() && dob.containsTable("WODependencyMarking")) {

                Criteria depdntCrit1 = new Criteria(Column.getColumn("WODependencyMarking", "DEPENDENTID"), dependentID, QueryConstants.EQUAL);
                Criteria depsOnCrit1 = new Criteria(Column.getColumn("WODependencyMarking", "DEPENDSONID"), parentId, QueryConstants.EQUAL);
                Criteria depCrit1 = depdntCrit1.and(depsOnCrit1);

                Criteria depdntCrit2 = new Criteria(Column.getColumn("WODependencyMarking", "DEPENDENTID"), parentId, QueryConstants.EQUAL);
                Criteria depsOnCrit2 = new Criteria(Column.getColumn("WODependencyMarking", "DEPENDSONID"), dependentID, QueryConstants.EQUAL);
                Criteria depCrit2 = depdntCrit2.and(depsOnCrit2);

                // Covers both orientations, A depends on B or B depends on A, since the arguments
                // do not fix which side is the dependent.
                Criteria depCrit = depCrit1.or(depCrit2);
                dob.deleteRows("WODependencyMarking", depCrit);
                ResourcesUtil.getInstance().update(dob);
            }
         } catch (Exception e) {
            logger.log(Level.INFO, "Error while deleting request dependencies in WODependencyMarking table. WorkorderID : " + dependentID);
            e.printStackTrace();
        }
    }

    /**
     * Builds a subquery selecting every WORKORDERID in entityId's group and hands it to the
     * base-table loader, which also appends the archived members; the result is one positional
     * detail list per member.
     */
    private ArrayList getReqDependencyDetails(Long entityId) throws Exception {
        Long reqGroupId = getDependentGrpId(entityId);

        SelectQueryImpl subSQL = new SelectQueryImpl(new Table("WODependency"));
        subSQL.addSelectColumn(Column.getColumn("WODependency", "WORKORDERID"));
        Criteria crit = new Criteria(Column.getColumn("WODependency", "REQDEPENDENCYID"), reqGroupId, QueryConstants.EQUAL);
        subSQL.setCriteria(crit);
        return (getReqDetailsFromBaseTbl(subSQL));

    }

    /**
     * Returns one 12-slot list per member: 0 is "0", the root id used as fromId; 1 is "T" plus the
     * id; then title, requester, due time, description, status id, priority id, catalog-template
     * flag, "ActiveRequest", trashed flag and owner. getRequestDetailsToMapJSON reads these by
     * index, so slot order must stay in step with it and with the archive loader.
     */
    private ArrayList getReqDetailsFromBaseTbl(SelectQueryImpl subSQL) throws Exception {
        ArrayList requestDetails = new ArrayList();
        SelectQueryImpl sql = null;
        try {
            DerivedColumn column = new DerivedColumn("WORKORDERID", subSQL);
            sql = new SelectQueryImpl(new Table("WorkOrder"));
            sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column, QueryConstants.IN));

            // The left join keeps WorkOrder rows that have no WorkOrderStates row.
            sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, QueryConstants.LEFT_JOIN));
            sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
            sql.addSelectColumn(Column.getColumn("WorkOrderStates", "PRIORITYID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "DESCRIPTION"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "DUEBYTIME"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
            sql.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));

            DataObject dob = DataAccessUtil.getInstance().get(sql);

            Iterator itr = dob.getRows("WorkOrder");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                ArrayList reqDtls = new ArrayList();
                reqDtls.add("0");
                reqDtls.add("T" + row.get("WORKORDERID"));
                reqDtls.add(row.get("TITLE"));
                reqDtls.add(row.get("REQUESTERID"));
                reqDtls.add(row.get("DUEBYTIME"));
                reqDtls.add(row.get("DESCRIPTION"));
                // Status, priority and owner live in WorkOrderStates, so each is looked up in the
                // same DataObject by this request's WORKORDERID instead of read from the WorkOrder
                // row.
                Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), row.get("WORKORDERID"), QueryConstants.EQUAL);
                reqDtls.add(dob.getValue("WorkOrderStates", "STATUSID", crit));
                reqDtls.add(dob.getValue("WorkOrderStates", "PRIORITYID", crit));
                reqDtls.add(row.get("IS_CATALOG_TEMPLATE"));
                reqDtls.add("ActiveRequest");
                // The trashed slot holds the inverse of ISPARENT: ISPARENT false gives true,
                // ISPARENT true gives false, and a null ISPARENT gives false.
                Boolean isTrash = (Boolean) row.get("ISPARENT");
                if (isTrash != null) {
                    isTrash = !(isTrash);
                    reqDtls.add(isTrash);
                } else {
                    reqDtls.add(Boolean.FALSE);
                }
                reqDtls.add(dob.getValue("WorkOrderStates", "OWNERID", crit));
                requestDetails.add(reqDtls);
            }
            // Archived members join the same list; since this call sits inside the try, an
            // exception in the active query skips the archive lookup and returns what was gathered
            // so far.
            getReqDetailsFromArcBaseTbl(subSQL, requestDetails);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while getting details from base table and arc table. ");
            ex.printStackTrace();
        }
        return requestDetails;

    }

    /**
     * Appends the archived members of the subquery's id set in the same 12-slot layout, except
     * that slot 6 holds the status id resolved from the stored status name, slot 7 holds the
     * priority name, slot 9 is "ArchivedRequest" and slot 10 is false for every row. On an error
     * the rows appended before it stay in requestDetails.
     */
    private void getReqDetailsFromArcBaseTbl(SelectQueryImpl subSQL, ArrayList requestDetails) throws Exception {
        SelectQueryImpl sql = null;
        try {
            DerivedColumn column = new DerivedColumn("WORKORDERID", subSQL);
            sql = new SelectQueryImpl(new Table("Arc_WorkOrder"));
            sql.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), column, QueryConstants.IN));

            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "STATUSNAME"));
            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "PRIORITYNAME"));
            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "REQUESTERID"));
            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "DESCRIPTION"));
            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "TITLE"));
            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "DUEBYTIME"));
            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "IS_CATALOG_TEMPLATE"));
            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "OWNERID"));

            DataObject dob = DataAccessUtil.getInstance().get(sql);

            if (dob != null && !dob.isEmpty()) {
                Iterator itr = dob.getRows("Arc_WorkOrder");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    ArrayList reqDtls = new ArrayList();
                    reqDtls.add("0");
                    reqDtls.add("T" + row.get("WORKORDERID"));
                    reqDtls.add(row.get("TITLE"));
                    reqDtls.add(row.get("REQUESTERID"));
                    reqDtls.add(row.get("DUEBYTIME"));
                    reqDtls.add(row.get("DESCRIPTION"));
                    reqDtls.add(HdServiceDeskUtil.getInstance().getStatusID((String)row.get("STATUSNAME")));
                    reqDtls.add(row.get("PRIORITYNAME"));
                    reqDtls.add(row.get("IS_CATALOG_TEMPLATE"));
                    reqDtls.add("ArchivedRequest");
                    reqDtls.add(Boolean.FALSE);
                    reqDtls.add(row.get("OWNERID"));
                    requestDetails.add(reqDtls);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while getting archived request details.");
            ex.printStackTrace();
        }


    }

    /**
     * All edges of one group, read straight from the database without going through a cache.
     */
    private DataObject getReqDependencyDO(Long reqGrpId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WODependencyMarking"));
        sql.addSelectColumn(Column.getColumn("WODependencyMarking", "*"));
        Criteria crit = new Criteria(Column.getColumn("WODependencyMarking", "REQDEPENDENCYID"), reqGrpId, QueryConstants.EQUAL);
        sql.setCriteria(crit);
        return (DataAccessUtil.getInstance().get(sql));
    }

    /**
     * Turns each member's detail list into a node JSON with id "T" plus the id, fromId "0" and a
     * data object of display flags, stores it in req_mapJSON under the node id and gives it level
     * 1 in nodeIndexMap. Returns the number of nodes built, which is the next free relId;
     * getDependencyMapJson carries on numbering from it. An error ends the loop and returns the
     * count reached.
     */
    private int getRequestDetailsToMapJSON(Long entityId, HashMap req_mapJSON, TreeMap nodeIndexMap) throws Exception {
        int relId = 0;
        try {
            Long userID = HdServiceDeskUtil.getInstance().getUserId();
            ArrayList allWODetails = getReqDependencyDetails(entityId);
            for (int i = 0; i < allWODetails.size(); i++) {
                ArrayList reqDetail = (ArrayList) allWODetails.get(i);
                JSONObject json = new JSONObject();
                json.put("id", reqDetail.get(1) + "");
                json.put("name", reqDetail.get(2) + "");
                json.put("fromId", reqDetail.get(0) + "");

                JSONObject data_json = new JSONObject();
                data_json.put("canview", "true");
                // A true slot 8 marks a catalog-template request and gives ciType "SRequest"; null
                // or false gives "Request".
                if ((reqDetail.get(8) != null) && (((Boolean) reqDetail.get(8)).booleanValue() == true)) {
                    data_json.put("ciType", "SRequest");
                } else {
                    data_json.put("ciType", "Request");
                }

                data_json.put("relation", "");
                data_json.put("relId", relId++ + "");
                data_json.put("relTypeId", "1");
                data_json.put("status", reqDetail.get(6) + "");
                data_json.put("priority", reqDetail.get(7) + "");
                // The owner key is only set when the display name lookup gives something other
                // than null or "-".
                String dispOwner=CommonUtil.getInstance().getDispUserName((Long) reqDetail.get(11));
                if(dispOwner != null && !"-".equals(dispOwner))
                {
                 data_json.put("owner",dispOwner);
                }
                 data_json.put("t_desc", CommonUtil.getInstance().trimStrLength(reqDetail.get(5) + "",100));
                Long dueDate = (Long) reqDetail.get(4);
                String dueDateStr = null;
                // A due time of -1 counts as no due date and leaves scheduleend null; other values
                // are formatted in the current user's date format.
                if (dueDate != null && !"-1".toString().equals(dueDate.toString()) && !"null".toString().equals(dueDate.toString()) && !"".toString().equals(dueDate.toString())) {
                    dueDateStr = DateTime.longdateToString(dueDate, ResourcesUtil.getInstance().getUserDateFormat(ServiceDeskUtil.getInstance().getUserId()));
                }
                data_json.put("scheduleend", dueDateStr);

                // Strips the leading "T" to get the numeric id back: slot 1 "T1042" gives "1042",
                // which the last-dependent and recent-request checks below compare with.
                String reqId = reqDetail.get(1).toString().substring(1);
                if (isLastDependentRequest(Long.valueOf(reqId))) {
                    data_json.put("lastdependentwo", "true");
                }
                if (reqDetail.get(9) != null && "ArchivedRequest".equals(reqDetail.get(9))) {
                    data_json.put("isarchived", "true");
                }
                if (reqDetail.get(10) != null && (Boolean) reqDetail.get(10)) {
                    data_json.put("istrashed", "true");
                }
                // isrecentwo flags the node of the request the map was opened for.
                if(reqId.equals(entityId.toString()))
                {
                    data_json.put("isrecentwo", "true");
                }
                // ismyrequest is set only for a non-zero owner equal to the current user.
                Long techID = (Long) reqDetail.get(11);
                if (techID != null  && techID.longValue()!=0L && userID.equals(techID)) {
                    data_json.put("ismyrequest", "true");
                }
                json.put("data", data_json);
                req_mapJSON.put(reqDetail.get(1), json);
                // Every member starts at level 1; setDep_RequestIndex later lifts the ones that
                // depend on others.
                nodeIndexMap.put(reqDetail.get(1), 1L);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while constructing request details for JSON map.");
            ex.printStackTrace();
        }
        return relId;

    }

    /**
     * Resolves entityid's group and loads that group's edges into the two adjacency maps.
     */
    private void loadReqDependentMap(HashMap depMap, HashMap parentMap, Long entityid) throws Exception {
        Long reqDepGroupId = getDependentGrpId(entityid);
        DataObject dob = getReqDependencyDO(reqDepGroupId);
        String dependencyTable = "WODependencyMarking";
        loadReqDependentMap(dob, depMap, parentMap, dependencyTable);
    }

    /**
     * Fills two adjacency maps keyed by "T"-prefixed ids: depMap maps a depends-on request to the
     * requests that depend on it, depsOnMap maps a dependent to what it depends on. Example: rows
     * with DEPENDSONID 5 and DEPENDENTID 7, and 5 and 9, give depMap {T5=[T7, T9]} and depsOnMap
     * {T7=[T5], T9=[T5]}. Duplicate rows give duplicate list entries.
     */
    private void loadReqDependentMap(DataObject dob, HashMap depMap, HashMap depsOnMap, String dependencyTable) throws Exception {

        Iterator itr = dob.getRows(dependencyTable);
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            String depsOnid = "T" + row.get("DEPENDSONID");
            String depid = "T" + row.get("DEPENDENTID");
            if (depMap.get(depsOnid) != null) {
                ArrayList arrayList = ((ArrayList) depMap.get(depsOnid));
                arrayList.add(depid);
            } else {
                ArrayList arrayList = new ArrayList();
                arrayList.add(depid);
                depMap.put(depsOnid, arrayList);
            }

            if (depsOnMap.get(depid) != null) {
                ArrayList arrayList = (ArrayList) depsOnMap.get(depid);
                arrayList.add(depsOnid);
            } else {
                ArrayList arrayList = new ArrayList();
                arrayList.add(depsOnid);
                depsOnMap.put(depid, arrayList);
            }

        }
    }

    /**
     * Emits nodes level by level from 1 up to MAX. A level-1 node is emitted once and hangs off
     * the root through fromId "0". A node with depends-on parents is emitted once per parent, each
     * copy with fromId set to that parent and a fresh relId continuing from relId. Nodes with
     * dependents are also listed in parentNodes, and both adjacency maps plus the remaining node
     * keys are returned with the node list.
     */
    private JSONObject getDependencyMapJson(TreeMap nodeIndexMap, HashMap depMap, HashMap parentMap, int relId, HashMap req_mapJSON) throws Exception {
        JSONArray parentNodes = new JSONArray();
        ArrayList finalJsonArray = new ArrayList();
        ArrayList nodeOrder = new ArrayList();
        // MAX is read and removed before the scan, so the loop sees only node keys and
        // taskNodeList below leaves it out.
        int max = ((Long) nodeIndexMap.get("MAX")).intValue();
        nodeIndexMap.remove("MAX");
        // The keys are rescanned once per level, so the work grows with levels times nodes; within
        // a level nodes come out in TreeMap string order, for example "T10" before "T9".
        for (int i = 1; i <= max; i++) {
            Iterator itr2 = nodeIndexMap.keySet().iterator();
            while (itr2.hasNext()) {
                Object obj = itr2.next();
                if (i == ((Long) nodeIndexMap.get(obj)).intValue()) {
                    nodeOrder.add(obj + "");
                    JSONObject json = null;
                    if (i == 1) {
                        json = (JSONObject) req_mapJSON.get(obj);
                        // Copies are made by printing and parsing, so edits to a copy leave the
                        // stored node JSON unchanged for later copies.
                        JSONObject newJson = new JSONObject(json.toString());
                        finalJsonArray.add(newJson);
                    }
                    if (depMap.get(obj) != null) {
                        parentNodes.put(obj);
                    }
                    if (parentMap.get(obj) != null) {
                        ArrayList parentArray = (ArrayList) parentMap.get(obj);
                        HashMap tempHash = new HashMap();
                        for (int j = 0; j < parentArray.size(); j++) {
                            Object parent = parentArray.get(j);
                            JSONObject json1 = (JSONObject) req_mapJSON.get(obj);
                            JSONObject newJson1 = new JSONObject(json1.toString());
                            newJson1.put("fromId", parent + "");
                            JSONObject dataJson = newJson1.optJSONObject("data");
                            dataJson.put("relId", relId++ + "");
                            tempHash.put(parent + "", newJson1);
                        }
                        // Walking nodeOrder backwards emits the copies for the most recently
                        // placed parents first; after setDep_RequestIndex a parent sits on a lower
                        // level than its dependent, so it is already in nodeOrder.
                        for (int j = nodeOrder.size() - 1; j >= 0; j--) {
                            Object nodeid = nodeOrder.get(j);
                            if (tempHash.get(nodeid) != null) {
                                finalJsonArray.add((JSONObject) tempHash.get(nodeid));
                            }
                        }
                    }
                }
            }
        }
        JSONObject responseObj = new JSONObject();
        responseObj.put("0", finalJsonArray);
        responseObj.put("STATUS", "success");
        JSONObject retJSON = new JSONObject();
        retJSON.put("responseObj", responseObj);
        retJSON.put("parentNodes", parentNodes);
        retJSON.put("parentMap", new JSONObject(parentMap));
        retJSON.put("dependentsMap", new JSONObject(depMap));
        retJSON.put("taskNodeList", convertSetToJSONArray(nodeIndexMap.keySet()));
        return retJSON;
    }

    /**
     * Copies a key set into a JSON array in the set's iteration order.
     */
    private JSONArray convertSetToJSONArray(Set keySet) throws Exception {
        JSONArray returnArr = new JSONArray();
        Iterator keyIterator = keySet.iterator();
       while (keyIterator.hasNext())
        {
           returnArr.put(keyIterator.next());
        }
        return returnArr;
    }

    /**
     * Formats a list as a bracketed list of quoted items: [T5, T7] becomes "['T5','T7']", the
     * substring cuts the trailing comma, and an empty list returns "[]" before the loop.
     */
    private String convertArrayListToString(ArrayList array) throws Exception {
        String returnStr = "[";
        if (array.size() <= 0) {
            return "[]";
        }
        for (int i = 0; i < array.size(); i++) {
            returnStr += "'" + array.get(i) + "',";
        }
        return returnStr.substring(0, returnStr.length() - 1) + "]";
    }

    /**
     * Builds the dependency map JSON for entityid's group. Order matters: MAX is seeded at 1
     * before the detail pass so a group without edges still has a MAX, the detail pass puts every
     * member at level 1, and the level pass then lifts dependents before the layout reads the
     * levels. Status, priority and root-node data are added last.
     */
    public JSONObject getReqDependencyMapJSON(Long entityid) throws Exception {
        HashMap dependntMap = new HashMap();
        HashMap depsOnMap = new HashMap();
        loadReqDependentMap(dependntMap, depsOnMap, entityid);

        TreeMap nodeIndexMap = new TreeMap();
        nodeIndexMap.put("MAX", new Long("1"));

        HashMap req_mapJSON = new HashMap();
        int maxRelId = getRequestDetailsToMapJSON(entityid, req_mapJSON, nodeIndexMap);

        // Example: with 7 depending on 5 and 9 on 7, the levels end as T5=1, T7=2, T9=3 and MAX 3,
        // whichever key the HashMap yields first.
        Iterator itr1 = dependntMap.keySet().iterator();
        while (itr1.hasNext()) {
            Object obj = itr1.next();
            setDep_RequestIndex(obj, nodeIndexMap, dependntMap);
        }
        JSONObject returnJson = getDependencyMapJson(nodeIndexMap, dependntMap, depsOnMap, maxRelId, req_mapJSON);
        loadStatusPriorityJSON(returnJson);
        returnJson.put("rootNode", constructRootNode(entityid));
        logger.log(Level.FINE, "getReqDependencyMapJSON : returning the json  " + returnJson);
        return returnJson;

    }

    /**
     * Adds priority and status definitions, their colour maps and the Closed status id;
     * entityStatus and entityCloasedStatus repeat reqStatus and reqClosedStatus under second key
     * names, so a client reading either name gets the same data.
     */
    private void loadStatusPriorityJSON(JSONObject returnJson) throws Exception {
        JSONObject priorityMap = new JSONObject(WorkOrderUtil.getInstance().priorityDefinition(null, true));
        JSONObject priorityColor = new JSONObject(TaskReqUtil.getInstance().getStatusPriorityColorMap("priority"));
        JSONObject reqStatus = new JSONObject(WorkOrderUtil.getInstance().statusDefinition(null, true));
        JSONObject reqStatusColor = new JSONObject(TaskReqUtil.getInstance().getStatusPriorityColorMap("status"));
        Long reqClosedStatus = HdServiceDeskUtil.getInstance().getStatusID("Closed");
        returnJson.put("priorityMap", priorityMap);
        returnJson.put("priorityColor", priorityColor);
        returnJson.put("reqStatus", reqStatus);
        returnJson.put("reqStatusColor", reqStatusColor);
        returnJson.put("entityStatus", reqStatus); //req status
        returnJson.put("reqClosedStatus",reqClosedStatus);
        returnJson.put("entityCloasedStatus",reqClosedStatus);
    }

    /**
     * Gives each dependent of obj a level of at least obj's level plus one and recurses into
     * dependents that have their own dependents, raising MAX when a deeper level appears. A key
     * with no level yet starts at 1. Levels only grow, so the order of the starting keys does not
     * change the outcome. Example: if T7 is handled first, T9 gets 2; handling T5 later lifts T7
     * to 2 and, through recursion, T9 to 3.
     */
    private void setDep_RequestIndex(Object obj, TreeMap nodeIndexMap, HashMap depMap) throws Exception {
        Long index = (Long) nodeIndexMap.get(obj);
        if (index == null) {
            index = new Long("1");
            nodeIndexMap.put(obj, index);
        }
        if (depMap.get(obj) != null) {
            ArrayList array = (ArrayList) depMap.get(obj);
            for (int i = 0; i < array.size(); i++) {
                Long tempIndex = (Long) nodeIndexMap.get(array.get(i));
                if (tempIndex == null || tempIndex < index + 1) {
                    nodeIndexMap.put(array.get(i), new Long(index + 1));
                    long max = (Long) nodeIndexMap.get("MAX");
                    if (max < index + 1) {
                        nodeIndexMap.put("MAX", new Long(index + 1));
                    }
                }
                if (depMap.get(array.get(i)) != null) {
                    setDep_RequestIndex(array.get(i), nodeIndexMap, depMap);
                }
            }
        }
    }

    /**
     * Builds the one root node, id "0", that level-1 request nodes point to through fromId "0".
     * Its name is "NoDependent" when entityid has no group, otherwise the map title read from the
     * user's resource bundle.
     */
    private JSONObject constructRootNode(Long entityid) throws Exception {
        Long userID = HdServiceDeskUtil.getInstance().getUserId();
        SDResourceBundle bnd = null;
        try {
            Locale locale = ResourcesUtil.getInstance().getLocale(userID);
            bnd = new SDResourceBundle(locale);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while getting locale for userID : " + userID);
            ex.printStackTrace();
        }
        Long reqDepGroupId = getDependentGrpId(entityid);
        JSONObject json = new JSONObject();
        json.put("id", "0");
        String rootName = reqDepGroupId == null ? "NoDependent" : bnd.getString("sdp.requests.viewrequest.dependenciesmap");
        json.put("name", rootName);
        json.put("fromId", "root");
        JSONObject data_json = new JSONObject();
        data_json.put("canview", "true");
        data_json.put("ciType", "DepGroup");
        data_json.put("imageIcon", "../images/dependency-icon1-big.png");
        data_json.put("relation", "parent");
        data_json.put("relId", "root");
        data_json.put("relTypeId", "_0");
        json.put("data", data_json);

        JSONObject rootJson = new JSONObject();
        ArrayList array = new ArrayList();
        array.add(json);
        rootJson.put("root", array);

        logger.log(Level.FINE, "constructroorNode(): returning the rootjson  " + rootJson);
        return rootJson;
    }

    /**
     * This method checks the permission and checks the status of the request
     * Returns the two arrayList one completed request list and permitted request list
     */
    private ArrayList getCompletedAndPermittedReqFromList(ArrayList al) throws Exception {
        return getCompletedAndPermittedReqFromList(al, false);

    }

    /**
     * Returns a two-element list: index 0 holds completed requests and index 1 permitted ones,
     * both in input order, and every completed id is also permitted. Each id's personality
     * DataObject is read once and used for both the permission check and the status. A request
     * counts as completed when its status is not pending or checkTrash returns false for it; one
     * without WorkOrderStates can be permitted but never completed. Null or empty input gives two
     * empty lists.
     */
    private ArrayList getCompletedAndPermittedReqFromList(ArrayList al, boolean skipPermissionCheck) throws Exception {
        ArrayList returnList = new ArrayList();
        ArrayList permittedList = new ArrayList();
        ArrayList CompletedList = new ArrayList();
        if (al == null || al.size() == 0) {
            returnList.add(0, CompletedList);
            returnList.add(1, permittedList);
            return returnList;
        }
        for (int i = 0; i < al.size(); i++) {
            Long woId = (Long) al.get(i);
            DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woId);
            // With skipPermissionCheck true every id lands in the permitted list, which lets
            // isDependencyReqClosed judge status alone.
            boolean permission = skipPermissionCheck || WorkOrderUtil.getInstance().checkUserAccessPersmission(woId, woDO);
            if (permission) {
                permittedList.add(woId);
                if (woDO.containsTable("WorkOrderStates")) {
                    Row wosRow = woDO.getRow("WorkOrderStates");
                    Long statusID = (Long) wosRow.get("STATUSID");
                    if (!HdServiceDeskUtil.getInstance().getIsPending(statusID) || !WorkOrderUtil.getInstance().checkTrash(woId)) {
                        CompletedList.add(woId);
                    }
                }
            }
        }
        returnList.add(0, CompletedList);
        returnList.add(1, permittedList);
        return returnList;
    }

    /**
     * Makes woId depend on each request in depReqIdArray within one group: depGrpId when given,
     * else woId's own group, else a new group with woId as its last dependent request. Ids the
     * user may not access are dropped, and, when woId is no longer pending and
     * CloseDependentRequests is on, so are pending ones. All rows go out in one update, and only
     * after it are the partial-permission or partial-marking exceptions thrown, so the filtered
     * subset stays saved while the caller still learns that ids were dropped.
     */
    public void assoDependentRequests(Long woId, Long[] depReqIdArray, Long depGrpId) throws Exception {

        boolean isPartiallyAssociated = false;
        boolean isPartiallyPermitted = false;
        DataObject dob = ResourcesUtil.getInstance().constructDataObject();
        DataObject woDob = null;
        try {
            //check the permission for user
            ArrayList<Long> list = new ArrayList<Long>(Arrays.asList(depReqIdArray));
            int listLength = list.size();
            ArrayList<ArrayList> completedAndPermittedReqlist = getCompletedAndPermittedReqFromList(list);
            int aftrListLength = completedAndPermittedReqlist.get(1).size();
            // No permitted id at all ends the call here, before anything is written, with the same
            // message as the partial case.
            if (aftrListLength == 0) {
                throw new ServiceDeskException("Partial permission for dependency marking");
            }
            // Example: three ids with two permitted set isPartiallyPermitted and carry on with
            // those two.
            if (listLength != aftrListLength) {
                isPartiallyPermitted = true;
                list = completedAndPermittedReqlist.get(1);
                logger.log(Level.INFO, "User dont have permission for some of the request IDs to mark dependency");
            }

            //for a completed request, check whether in global setting the CloseDependentRequest = true
            String statusID = WorkOrderUtil.getInstance().getWorkOrderStatus(woId.toString());
            if (!HdServiceDeskUtil.getInstance().getIsPending(new Long(statusID))) {

                String closeDependentRequests = GlobalConfigUtil.getInstance().getGlobalConfigValue("CloseDependentRequests", "RequestFeatures");

                if ("true".equalsIgnoreCase(closeDependentRequests)) {
                    // listLength is still the original count, so a drop for permission also sets
                    // isPartiallyAssociated here; the permission exception is the one thrown at
                    // the end, since it is checked first.
                    int listAfterFilteringComplete = completedAndPermittedReqlist.get(0).size();
                    if (listAfterFilteringComplete == 0) {
                        throw new ServiceDeskException("Partial dependency marking");
                    }
                    if (listLength != listAfterFilteringComplete) {
                        isPartiallyAssociated = true;
                        list = completedAndPermittedReqlist.get(0);
                        logger.log(Level.INFO, "User trying to mark dependency for Completed request with Pending requests");
                    }
                }
            }
            // From here the filtered list replaces the caller's array.
            depReqIdArray = WorkOrderUtil.getInstance().getAsLongArray(list);

            if (depGrpId == null) {
                depGrpId = getDependentGrpId(woId);
            } else { //if it is already associated we need to remove those Ids because we cant add duplicate row in WODEpendency Table so only add the uncommon ids in the array
                // woId's HASDEPENDENCY is written immediately here, outside dob, while its
                // WODependency row waits for the final update.
                assoDepGrpIdForRequest(woId, depGrpId, dob);
                setHasDependencyValueForRequest(woId);
                depReqIdArray = removeGrpReqIDsInArray(depReqIdArray, depGrpId);
            }
            // Still no group: addLastDependentRequest persists a LastDependentWO row for woId and
            // reads back the group id it received, and woId joins that new group.
            if (depGrpId == null) {
                depGrpId = addLastDependentRequest(woId);
                assoDepGrpIdForRequest(woId, depGrpId, dob);
                setHasDependencyValueForRequest(woId);
                addDependencyHistory(woId, "ADDREQUESTDEPENDENCY", "sdp.requests.viewrequest.lastdepaddhistory", new String[]{depGrpId.toString()}, dob);
            }

            // Each id gets a WODependency row and an edge with itself as DEPENDSONID and woId as
            // DEPENDENTID, so woId depends on every id in the array.
            for (int reqCount = 0; reqCount < depReqIdArray.length; reqCount++) {
                assoDepGrpIdForRequest(depReqIdArray[reqCount], depGrpId, dob);
                requestDependencyMarking(depReqIdArray[reqCount], woId, depGrpId, dob);
                addDependencyHistory(depReqIdArray[reqCount], "ADDREQUESTDEPENDENCY", "sdp.requests.viewrequest.adddependenthistory", new String[]{woId.toString(), depGrpId.toString()}, dob);
            }
            // HASDEPENDENCY for the added ids is batched into dob. When every id was already a
            // member, only a group history entry for woId is recorded.
            if (depReqIdArray != null && depReqIdArray.length > 0) {
                woDob = setHasDependencyValueForRequests(depReqIdArray);
                if (woDob != null && !woDob.isEmpty()) {
                    dob.merge(woDob);
                }
                addDependencyHistory(woId, "ADDREQUESTDEPENDENCY", "sdp.requests.viewrequest.adddependsonhistory", new String[]{Arrays.toString(depReqIdArray), depGrpId.toString()}, dob, Boolean.TRUE.booleanValue());
            } else if (depReqIdArray != null && depReqIdArray.length == 0) {
                addDependencyHistory(woId, "ADDREQUESTDEPENDENCY", "sdp.requests.viewrequest.adddependentgrouphistory", new String[]{depGrpId.toString()}, dob, Boolean.TRUE.booleanValue());
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while trying to add/associate dependent request to workorderID : " + woId);
            throw ex;
        }
        // The single write for everything gathered above; an exception before this point skips it.
        ResourcesUtil.getInstance().update(dob);
        if (isPartiallyPermitted) {
            throw new ServiceDeskException("Partial permission for dependency marking");
        }
        if (isPartiallyAssociated) {
            throw new ServiceDeskException("Partial dependency marking");
        }
    }

    /**
     * Set difference: ids already in the group are dropped, duplicates in the input collapse and
     * input order is lost. Example: group {4, 5} and input [5, 6, 6] give [6].
     */
    private Long[] removeGrpReqIDsInArray(Long[] depReqIdArray, Long depGrpId) throws Exception {
        Long[] depReqIdsInGrp = getDepReqIds(depGrpId);
        Set<Long> depReqIdsInGrpSet = new HashSet<Long>(Arrays.asList(depReqIdsInGrp));
        Set<Long> depReqIdArraySet = new HashSet<Long>(Arrays.asList(depReqIdArray));
        depReqIdsInGrpSet.retainAll(depReqIdArraySet);
        depReqIdArraySet.removeAll(depReqIdsInGrpSet);
        depReqIdArray = depReqIdArraySet.toArray(new Long[depReqIdArraySet.size()]);
        return depReqIdArray;
    }

    /**
     * Sets HASDEPENDENCY to true and writes it at once through WorkOrderUtil, outside any caller's
     * batch; failures are only logged.
     */
    private void setHasDependencyValueForRequest(Long woId) {
        try {
            DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderDOforID(woId);
            if (woDO.containsTable("WorkOrder")) {
                woDO.set("WorkOrder", "HASDEPENDENCY", Boolean.TRUE);
                WorkOrderUtil.getInstance().update(woDO);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while setting HASDEPENDENCY value in workorder table. workorderID : " + woId);
            e.printStackTrace();
        }
    }

    /**
     * Loads the WorkOrder rows for all ids with one IN query and flags each, returning the
     * DataObject unwritten for the caller to merge; after a failure the partly filled or null
     * DataObject is returned.
     */
    private DataObject setHasDependencyValueForRequests(Long[] woIds) {
        DataObject datobj = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woIds, QueryConstants.IN);
            datobj = DataAccessUtil.getInstance().get("WorkOrder", crit);
            Iterator itr = datobj.getRows("WorkOrder");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                row.set("HASDEPENDENCY", Boolean.TRUE);
                datobj.updateRow(row);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while setting HASDEPEDENCY value for requests in workorder table. workorderIds : " + woIds);
            e.printStackTrace();
        }
        return datobj;
    }

    /**
     * The row sets only LASTDEPENDENTREQUESTID; the group id is then read back by looking woId up
     * in the cached LastDependentWO data. An insert failure is only logged, and a row not found
     * there gives null.
     */
    private Long addLastDependentRequest(Long woId) {

        try {
            DataObject dob = ResourcesUtil.getInstance().constructDataObject();
            Row row = new Row("LastDependentWO");
            row.set("LASTDEPENDENTREQUESTID", woId);
            dob.addRow(row);
            ResourcesUtil.getInstance().add(dob);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while adding last dependent request ID in LASTDEPENDENTWO table. workorderID : " + woId);
            e.printStackTrace();
        }
        return getLastDependentGrpId(woId);
    }

    /**
     * Only queues a WODependency row in the caller's DataObject; nothing is written here.
     */
    private void assoDepGrpIdForRequest(Long woId, Long depGrpId, DataObject dob) {
        try {
            Row row = new Row("WODependency");
            row.set("WORKORDERID", woId);
            row.set("REQDEPENDENCYID", depGrpId);
            dob.addRow(row);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while associating dependency group ID in WODependency table. workorderID : " + woId);
            e.printStackTrace();
        }
    }

    /**
     * Finds the group for which woId is the last dependent request, using the cached
     * LastDependentWO DataObject; null when woId holds that role in no group or the lookup fails.
     */
    private Long getLastDependentGrpId(Long woId) {
        Long lastDepGrpId = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("LastDependentWO", "LASTDEPENDENTREQUESTID"), woId, QueryConstants.EQUAL);
            DataObject dob = getLastDependentDO();
            if (dob != null && !dob.isEmpty() && dob.getValue("LastDependentWO", "DEPENDENTGROUPID", crit) != null) {
                lastDepGrpId = (Long) dob.getValue("LastDependentWO", "DEPENDENTGROUPID", crit);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while obtaining last dependent request ID from LASTDEPENDENTWO table. workorderID : " + woId);
            e.printStackTrace();
        }
        return lastDepGrpId;
    }

    /**
     * Request-to-group lookup through the WODEPENDENCYGROUPID LRU cache, falling back to
     * WODependency on a miss. A request with no group is never cached, so each lookup for it
     * reaches the database.
     */
    public Long getDependentGrpId(Long woId) throws Exception {

        Long groupid = (Long) CacheUtil.getFromLRUCache("WODEPENDENCYGROUPID", woId);
        if (groupid == null) {
            groupid = fetchAndAddDepGrpIdToCache(woId);
        }
        return groupid;
    }

    /**
     * Takes the first REQDEPENDENCYID read for woId, so a request listed in more than one group
     * resolves to whichever row comes first. On a miss while the cache does not yet exist, the
     * cache is bulk-filled before this entry is added; entries are registered against the
     * WODependency table name.
     */
    private Long fetchAndAddDepGrpIdToCache(Long woId) throws Exception {
        SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("WODependency"));
        sqlImpl.addSelectColumn(Column.getColumn("WODependency", "*"));
        sqlImpl.setCriteria(new Criteria(Column.getColumn("WODependency", "WORKORDERID"), woId, QueryConstants.EQUAL, false));
        DataObject dependencyDO = DataAccessUtil.getInstance().get(sqlImpl);
        if (dependencyDO.containsTable("WODependency")) {
            Long depGrpId = (Long) dependencyDO.getFirstValue("WODependency", "REQDEPENDENCYID");
            Integer cacheSize = CacheUtil.getLRUCacheSize("WODEPENDENCYGROUPID");
            if (cacheSize == null) {
                fillWODependencyCache();
            }
            ArrayList tableNames = new ArrayList(1);
            tableNames.add("WODependency");
            CacheUtil.addToLRUCache("WODEPENDENCYGROUPID", woId, depGrpId, tableNames);
            return depGrpId;
        }
        return null;
    }

    /**
     * Double-checked fill: the size is read again inside the lock, so when several threads find
     * the cache missing only one of them loads the table.
     */
    private void fillWODependencyCache() throws Exception {
        Integer cacheSize = CacheUtil.getLRUCacheSize("WODEPENDENCYGROUPID");
        if (cacheSize == null) {
            synchronized ("WODEPENDENCYGROUPID") {
                cacheSize = CacheUtil.getLRUCacheSize("WODEPENDENCYGROUPID");
                if (cacheSize == null) {
                    int cacheCount = 10000;
                    // The range is bounded by the cache's configured maximum, so with more
                    // WODependency rows than that only the first batch is preloaded and later
                    // misses go through fetchAndAddDepGrpIdToCache.
                    cacheCount = CacheUtil.getLRUCacheMaxSize("WODEPENDENCYGROUPID");

                    SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("WODependency"));
                    sqlImpl.addSelectColumn(Column.getColumn("WODependency", "*"));
                    sqlImpl.setRange(new Range(0, cacheCount));
                    DataObject woDependencyDO = DataAccessUtil.getInstance().get(sqlImpl);
                    Iterator iter = woDependencyDO.getRows("WODependency");
                    ArrayList tableNames = new ArrayList(1);
                    tableNames.add("WODependency");
                    while (iter.hasNext()) {
                        Row depRow = (Row) iter.next();
                        Long woID = (Long) depRow.get("WORKORDERID");
                        Long depGrpID = (Long) depRow.get("REQDEPENDENCYID");
                        CacheUtil.addToLRUCache("WODEPENDENCYGROUPID", woID, depGrpID, tableNames);
                    }
                }
            }
        }
    }

    /**
     * Queues one edge: dependentId depends on depOnID in group depGrpId. Nothing is written here.
     */
    private void requestDependencyMarking(Long depOnID, Long dependentId, Long depGrpId, DataObject dob) {
        try {
            Row row = new Row("WODependencyMarking");
            row.set("REQDEPENDENCYID", depGrpId);
            row.set("DEPENDSONID", depOnID);
            row.set("DEPENDENTID", dependentId);
            dob.addRow(row);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while marking dependent IDs in WODEPENDENCYMARKING table. dependency group ID : " + depGrpId);
            e.printStackTrace();
        }
    }

    /**
     * Drops from depReqIdArray the ids the user may not access, recording only a log line, then
     * removes the rest from woId's group with HASDEPENDENCY reset and history added for each.
     */
    public void dissoDependentRequests(Long woId, Long[] depReqIdArray) throws Exception {
        //for removing the dependency no condition required
        //while removing depReqArray check the user has permission or not

        ArrayList<Long> list = new ArrayList<Long>(Arrays.asList(depReqIdArray));
        int b4ListLength = list.size();
        list = WorkOrderUtil.getInstance().checkUserPermissionForList(list);
        int aftrListLength = list.size();
        if (b4ListLength != aftrListLength) {
            logger.log(Level.INFO, "User dont have permission for some of the request IDs to dissociate");
        }
        depReqIdArray = WorkOrderUtil.getInstance().getAsLongArray(list);
        Long depGrpId = getDependentGrpId(woId);
        deleteRequestsInDependencyGroup(depReqIdArray, depGrpId, true);
    }

    /**
     * Removes one request from its own group without resetting HASDEPENDENCY or adding history,
     * since isRequestAlive is false.
     */
    public void deleteRequestInDependencyGroup(Long woId) throws Exception {
        Long depGrpId = getDependentGrpId(woId);
        deleteRequestsInDependencyGroup(new Long[]{woId}, depGrpId, false);
    }

    /**
     * Removes each id from the group and reconnects the edges around it. When a removed id is the
     * group's last dependent request, or was just picked as its replacement, a new last dependent
     * is found by walking first-dependent links down the chain; if the group has no other member
     * the whole group is deleted instead and the method returns. Other changes, including the
     * moved pointer, go out in one final update. Exceptions are logged, not rethrown.
     */
    public void deleteRequestsInDependencyGroup(Long[] woIds, Long depGrpId, boolean isRequestAlive) throws Exception {

        try {
            // With no group given, the first id's group is used for all ids.
            if (depGrpId == null && woIds != null && woIds.length != 0) {
                depGrpId = getDependentGrpId(woIds[0]); 
            }
            SelectQueryImpl subSQL = getDependencySQLUsingGrpID(depGrpId);
            DataObject dob = DataAccessUtil.getInstance().get(subSQL);

            Long dependsOnId = null;
            for (int reqCount = 0; reqCount < woIds.length; reqCount++) {
                //in the below statement is enclosed  to make sure that either the last dependent request is removed or the request which to be removed is present in the dependency By checking the first equal condition 
                if (isLastDependentRequest(woIds[reqCount]) || (dependsOnId != null && dependsOnId.equals(woIds[reqCount]))) {

                    Criteria dependentCrit = new Criteria(Column.getColumn("WODependencyMarking", "DEPENDENTID"), woIds[reqCount], QueryConstants.EQUAL);
                    // The walk starts at what the removed request depends on and follows first
                    // dependents, skipping edges whose dependent is the removed request, until
                    // none is left; the last node reached becomes the new last dependent. Example:
                    // 7 depends on 5 and 9 on 7, removing 9: the walk starts at 7, 7's only
                    // dependent is 9 and is skipped, so 7 becomes the last dependent.
                    if (dob.getValue("WODependencyMarking", "DEPENDSONID", dependentCrit) != null) {
                        dependsOnId = (Long) dob.getValue("WODependencyMarking", "DEPENDSONID", dependentCrit);
                        Criteria noDependentCrit = new Criteria(Column.getColumn("WODependencyMarking", "DEPENDENTID"), woIds[reqCount], QueryConstants.NOT_EQUAL);
                        Long tempDependsOnId = dependsOnId; 
                        while (tempDependsOnId != null) {
                            dependsOnId = (!tempDependsOnId.toString().equals(woIds[reqCount].toString())) ? tempDependsOnId : dependsOnId; //No I18N
                            tempDependsOnId = getFirstDependentId(tempDependsOnId, dob, noDependentCrit);
                        }
                    } else if ((dependsOnId == null) || (dependsOnId != null && dependsOnId.equals(woIds[reqCount]))) {  //If last dependent is only one depends on
                        // The removed request depends on nothing, so any other member of the group
                        // starts the walk, this time with no edge skipped. With no other member
                        // left, deleteLastDependentGrp clears the whole group, and the return
                        // skips the remaining ids and the final update.
                        Criteria woCrit = new Criteria(Column.getColumn("WODependency", "WORKORDERID"), woIds[reqCount], QueryConstants.NOT_EQUAL);
                        dependsOnId = (Long) dob.getValue("WODependency", "WORKORDERID", woCrit);
                        if(dependsOnId == null) {
                           deleteLastDependentGrp(woIds[reqCount], depGrpId);
                           return;
                        } else {
                        Long tempDependsOnId = dependsOnId;
                        while (tempDependsOnId != null) {
                            dependsOnId = (!tempDependsOnId.toString().equals(woIds[reqCount].toString())) ? tempDependsOnId : dependsOnId; //No I18N
                            tempDependsOnId = getFirstDependentId(tempDependsOnId, dob);
                          }
                        }
                    }
                }
                // Runs for every id, last dependent or not: its WODependency row and edges leave
                // dob, and each of its depends-on ids is linked to each of its dependents.
                Criteria crit = new Criteria(Column.getColumn("WODependency", "WORKORDERID"), woIds[reqCount], QueryConstants.EQUAL);
                dissoDepGrpIdForRequest(dob, crit);
                dissoRequestDependencyMarking(woIds[reqCount], depGrpId, dob); //remove me from depends on table and give it to next linked table  
                if (isRequestAlive) {
                    DataObject woDO = resetHasDependencyValueForRequest(woIds[reqCount]);
                    if (woDO != null && !woDO.isEmpty()) {
                        dob.merge(woDO);
                    }
                    addDependencyHistory(woIds[reqCount], "DELETEREQUESTDEPENDENCY", "sdp.requests.viewrequest.deletehistory", new String[]{depGrpId.toString()}, dob, Boolean.TRUE.booleanValue());
                }
            }
            // dependsOnId is only assigned inside the last-dependent branch above; the pointer row
            // is edited on a clone of the cached LastDependentWO DataObject and merged into dob.
            if (dependsOnId != null) {
                DataObject lastDepDO = (DataObject) getLastDependentDO().clone();
                if (lastDepDO != null && !lastDepDO.isEmpty() && lastDepDO.containsTable("LastDependentWO")) {
                    Criteria crit = new Criteria(Column.getColumn("LastDependentWO", "DEPENDENTGROUPID"), depGrpId, QueryConstants.EQUAL);
                    Row lastDepRow = lastDepDO.getRow("LastDependentWO", crit);
                    // The previous last dependent is kept for the history entry below, which is
                    // added only when the removed requests stay alive.
                    Long preLastDepRequest = (Long) lastDepRow.get("LASTDEPENDENTREQUESTID");
                    lastDepRow.set("LASTDEPENDENTREQUESTID", dependsOnId);
                    lastDepDO.updateRow(lastDepRow);
                    if (isRequestAlive) {
                        addDependencyHistory(preLastDepRequest, "DELETEREQUESTDEPENDENCY", "sdp.requests.viewrequest.lastdepdeletehistory", new String[]{depGrpId.toString()}, dob);
                    }
                }
                if (lastDepDO != null && !lastDepDO.isEmpty()) {
                    dob.merge(lastDepDO);
                }
            }
            // One write for membership, edges, flags, history and the pointer row; an earlier
            // exception jumps to the catch and nothing is written.
            WorkOrderUtil.getInstance().update(dob);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while deleting/dissociating request IDs from WODependency and WODEPENDENCYMARKING table. Workorder IDs : " + woIds);
            ex.printStackTrace();
        }
    }

    /**
     * Query for woId's WODependency rows left-joined with every edge of the same group, so one
     * DataObject carries both membership and edges.
     */
    private SelectQueryImpl getDependencySQL(Long woId) throws Exception {
        SelectQueryImpl subSQL = new SelectQueryImpl(Table.getTable("WODependency"));

        Join join = new Join("WODependency", "WODependencyMarking", new String[]{"REQDEPENDENCYID"}, new String[]{"REQDEPENDENCYID"}, QueryConstants.LEFT_JOIN);
        subSQL.addJoin(join);

        subSQL.addSelectColumn(Column.getColumn("WODependency", "*"));
        subSQL.addSelectColumn(Column.getColumn("WODependencyMarking", "*"));
        Criteria crit = new Criteria(Column.getColumn("WODependency", "WORKORDERID"), woId, QueryConstants.EQUAL);
        subSQL.setCriteria(crit);
        return subSQL;
    }

     /**
      * Same shape as getDependencySQL, but selects every member of group depGrpId.
      */
     private SelectQueryImpl getDependencySQLUsingGrpID(Long depGrpId) throws Exception {
        SelectQueryImpl subSQL = new SelectQueryImpl(Table.getTable("WODependency"));

        Join join = new Join("WODependency", "WODependencyMarking", new String[]{"REQDEPENDENCYID"}, new String[]{"REQDEPENDENCYID"}, QueryConstants.LEFT_JOIN); //No I18N
        subSQL.addJoin(join);

        subSQL.addSelectColumn(Column.getColumn("WODependency", "*"));
        subSQL.addSelectColumn(Column.getColumn("WODependencyMarking", "*"));
        Criteria crit = new Criteria(Column.getColumn("WODependency", "REQDEPENDENCYID"), depGrpId, QueryConstants.EQUAL);
        subSQL.setCriteria(crit);
        return subSQL;
    }
    /**
     * True when woId is the recorded last dependent request of any group, judged from the cached
     * LastDependentWO DataObject; lookup errors give false.
     */
    private boolean isLastDependentRequest(Long woId) {
        boolean isLastDepReq = false;
        try {
            Criteria crit = new Criteria(Column.getColumn("LastDependentWO", "LASTDEPENDENTREQUESTID"), woId, QueryConstants.EQUAL);
            DataObject dob = getLastDependentDO();
            if (dob != null && !dob.isEmpty() && dob.getValue("LastDependentWO", "DEPENDENTGROUPID", crit) != null) {
                isLastDepReq = true;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while checking request ID is last dependent request in LASTDEPENDENTWO table. workorderID : " + woId);
            e.printStackTrace();
        }
        return isLastDepReq;
    }

    /**
     * The whole LastDependentWO table is cached as one DataObject registered against that table
     * name; the callers here that edit it call clone() first and edit the clone.
     */
    private DataObject getLastDependentDO() throws Exception {
        DataObject lastDepDO = (DataObject) CacheUtil.getFromCache("LAST_DEPENDENTWO");
        if (lastDepDO == null) {
            SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("LastDependentWO"));
            sqlImpl.addSelectColumn(Column.getColumn("LastDependentWO", "*"));
            lastDepDO = DataAccessUtil.getInstance().get(sqlImpl);
            ArrayList tableNames = new ArrayList(1);
            tableNames.add("LastDependentWO");
            CacheUtil.addToCache("LAST_DEPENDENTWO", lastDepDO, tableNames);
        }
        return lastDepDO;
    }

    /**
     * Without criteria only the first WODependency row in dob is deleted.
     */
    private void dissoDepGrpIdForRequest(DataObject dob) throws Exception {
        dissoDepGrpIdForRequest(dob, null);
    }

    /**
     * With criteria every matching WODependency row in dob is deleted; a null or empty dob is left
     * alone.
     */
    private void dissoDepGrpIdForRequest(DataObject dob, Criteria crit) throws Exception {
        if (dob != null && !dob.isEmpty() && dob.containsTable("WODependency")) {
            if (crit != null) {
                dob.deleteRows("WODependency", crit);
            } else {
                Row depRow = dob.getRow("WODependency");
                dob.deleteRow(depRow);
            }
        }
    }

    /**
     * Deletes every edge touching dependentReqId and bridges over it: each of its depends-on ids
     * gets an edge to each of its dependents, so 2 depends-on ids and 3 dependents add 6 rows.
     * Example: 7 depends on 5 and 9 on 7; removing 7 replaces both edges with 9 depends on 5. Both
     * id lists are read before deleteRows because the rows they come from are deleted.
     */
    private void dissoRequestDependencyMarking(Long dependentReqId, Long depGrpId, DataObject dob) throws Exception {
        try {
            if (dob != null && !dob.isEmpty() && dob.containsTable("WODependencyMarking")) {
                Long[] depsOnIds = getDepsOnIds(dependentReqId, dob);
                Long[] dependentIds = getDependentIds(dependentReqId, dob);

                Criteria depdntCrit = new Criteria(Column.getColumn("WODependencyMarking", "DEPENDENTID"), dependentReqId, QueryConstants.EQUAL);
                Criteria depsOnCrit = new Criteria(Column.getColumn("WODependencyMarking", "DEPENDSONID"), dependentReqId, QueryConstants.EQUAL);

                Criteria depCrit = depdntCrit.or(depsOnCrit);
                dob.deleteRows("WODependencyMarking", depCrit);

                for (int depOnCount = 0; depOnCount < depsOnIds.length; depOnCount++) {
                    for (int depCount = 0; depCount < dependentIds.length; depCount++) {
                        Row row = new Row("WODependencyMarking");
                        row.set("REQDEPENDENCYID", depGrpId);
                        row.set("DEPENDSONID", depsOnIds[depOnCount]);
                        row.set("DEPENDENTID", dependentIds[depCount]);
                        dob.addRow(row);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while deleting dependent IDs in WODEPENDENCYMARKING table. dependency group ID : " + depGrpId);
            ex.printStackTrace();
        }
    }

    /**
     * Dependents of one request, read from the given DataObject only; a null or empty DataObject
     * gives an empty list.
     */
    private Long[] getDependentIds(Long depsOnReqId, DataObject dob) throws Exception {

        ArrayList depIdsArr = new ArrayList();
        try {
            Criteria crit = new Criteria(Column.getColumn("WODependencyMarking", "DEPENDSONID"), depsOnReqId, QueryConstants.EQUAL);
            if (dob != null && !dob.isEmpty()) {
                Iterator depItr = dob.getRows("WODependencyMarking", crit);
                while (depItr.hasNext()) {
                    Row row = (Row) depItr.next();
                    depIdsArr.add(Long.valueOf(row.get("DEPENDENTID").toString()));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while trying to get dependent IDs in WODEPENDENCYMARKING table of workorder ID : " + depsOnReqId);
            ex.printStackTrace();
        }
        return (WorkOrderUtil.getInstance().getAsLongArray(depIdsArr));
    }

    /**
     * Reads the edges from the database, since no DataObject is passed.
     */
    private Long[] getDepsOnIds(Long dependentReqId) throws Exception {
        return getDepsOnIds(dependentReqId, null);
    }

    /**
     * Ids that dependentReqId depends on. Without a DataObject the marking table is queried for
     * rows with that DEPENDENTID in any group.
     */
    private Long[] getDepsOnIds(Long dependentReqId, DataObject dob) throws Exception {

        ArrayList depOnIdsArr = new ArrayList();
        try {
            Criteria crit = new Criteria(Column.getColumn("WODependencyMarking", "DEPENDENTID"), dependentReqId, QueryConstants.EQUAL);
            if (dob == null) {
                SelectQueryImpl subSQL = new SelectQueryImpl(new Table("WODependencyMarking"));
                subSQL.addSelectColumn(Column.getColumn("WODependencyMarking", "*"));
                subSQL.setCriteria(crit);
                dob = DataAccessUtil.getInstance().get(subSQL);
            }
            if (dob != null && !dob.isEmpty()) {
                Iterator depOnItr = dob.getRows("WODependencyMarking", crit);
                while (depOnItr.hasNext()) {
                    Row row = (Row) depOnItr.next();
                    depOnIdsArr.add(Long.valueOf(row.get("DEPENDSONID").toString()));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while trying to get depends on IDs in WODEPENDENCYMARKING table of workorder ID : " + dependentReqId);
            ex.printStackTrace();
        }
        return (WorkOrderUtil.getInstance().getAsLongArray(depOnIdsArr));

    }

    /**
     * Looks for any edge from dependsOnReqId, with no extra filter.
     */
    private Long getFirstDependentId(Long dependsOnReqId, DataObject dob) throws Exception {
        return getFirstDependentId(dependsOnReqId, dob, null);
    }

    /**
     * Returns the DEPENDENTID of the first edge whose DEPENDSONID matches, and which also meets
     * crit when given, or null. A null or empty DataObject makes it load every edge of every
     * group.
     */
    private Long getFirstDependentId(Long dependsOnReqId, DataObject dob, Criteria crit) throws Exception {
        Long dependentID = null;
        try {
            Criteria depsOnCrit = new Criteria(Column.getColumn("WODependencyMarking", "DEPENDSONID"), dependsOnReqId, QueryConstants.EQUAL);
            if (crit != null) {
                depsOnCrit = depsOnCrit.and(crit);
            }
            if (dob == null || dob.isEmpty()) {
                SelectQueryImpl subSQL = new SelectQueryImpl(new Table("WODependencyMarking"));
                subSQL.addSelectColumn(Column.getColumn("WODependencyMarking", "*"));
                dob = DataAccessUtil.getInstance().get(subSQL);
            }
            if (dob != null && !dob.isEmpty()) {
                dependentID = (Long) dob.getValue("WODependencyMarking", "DEPENDENTID", depsOnCrit);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while trying to get first dependent ID in WODEPENDENCYMARKING table of workorder ID : " + dependsOnReqId);
            ex.printStackTrace();
        }
        return dependentID;
    }

    /**
     * Points group depGrpId's LastDependentWO row at dependentID, adds a history entry for
     * dependentID, and writes both at once; errors are only logged.
     */
    private void alterLastDependentReq(Long dependentID, Long depGrpId) throws Exception {
        try {
            Criteria crit = new Criteria(Column.getColumn("LastDependentWO", "DEPENDENTGROUPID"), depGrpId, QueryConstants.EQUAL);
            DataObject dob = getLastDependentDO();
            // Edits go to a clone, so the cached instance is not the object being changed.
            dob = (DataObject) dob.clone();
            if (dob != null && !dob.isEmpty() && dob.containsTable("LastDependentWO")) {
                Row lastDepRow = dob.getRow("LastDependentWO", crit);
                lastDepRow.set("LASTDEPENDENTREQUESTID", dependentID);
                dob.updateRow(lastDepRow);
                addDependencyHistory(dependentID, "ADDREQUESTDEPENDENCY", "sdp.requests.viewrequest.lastdepaddhistory", new String[]{depGrpId.toString()}, dob);
                ResourcesUtil.getInstance().update(dob);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while trying to last dependent request ID in WODEPENDENCYMARKING table of workorder ID : " + dependentID);
            ex.printStackTrace();
        }
    }

    /**
     * Sets HASDEPENDENCY to false on the loaded WorkOrder DataObject without writing it; the
     * caller merges the returned object into its own batch.
     */
    private DataObject resetHasDependencyValueForRequest(Long woId) {
        DataObject woDO = null;
        try {
            woDO = WorkOrderUtil.getInstance().getWorkOrderDOforID(woId);
            if (woDO != null && woDO.containsTable("WorkOrder")) {
                woDO.set("WorkOrder", "HASDEPENDENCY", Boolean.FALSE);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while resetting HASDEPENDENCY value in workorder table. workorderID : " + woId);
            e.printStackTrace();
        }
        return woDO;
    }

    /**
     * All members of the group, with no extra filter.
     */
    public Long[] getDepReqIds(Long depReqGrpId) throws Exception {
        return getDepReqIds(depReqGrpId, null);
    }

    /**
     * Member ids of a group, optionally narrowed by an extra criteria such as WORKORDERID
     * NOT_EQUAL to leave one request out. A null group passes an empty list to getAsLongArray.
     */
    public Long[] getDepReqIds(Long depReqGrpId, Criteria existingCrit) throws Exception {
        ArrayList depReqIdsArr = new ArrayList();
        DataObject dobOrig = getWODependencyDOForGrpId(depReqGrpId);
        if (dobOrig != null && !dobOrig.isEmpty()) {
            DataObject dob = (DataObject) dobOrig.clone();
            Criteria crit = new Criteria(Column.getColumn("WODependency", "REQDEPENDENCYID"), depReqGrpId, QueryConstants.EQUAL);
            if (existingCrit != null) {
                crit = crit.and(existingCrit);
            }
            Iterator depOnItr = dob.getRows("WODependency", crit);
            while (depOnItr.hasNext()) {
                Row row = (Row) depOnItr.next();
                depReqIdsArr.add(Long.valueOf(row.get("WORKORDERID").toString()));
            }
        }
        return (WorkOrderUtil.getInstance().getAsLongArray(depReqIdsArr));
    }

    /**
     * Per-group cache, WODEPENDENCY_DO, of the group's WODependency rows; a null group returns
     * null without touching the cache. The result is clone() of the cached DataObject, so
     * deletions made by delWODependencyRow act on that clone.
     */
    private DataObject getWODependencyDOForGrpId(Long depGrpId) throws Exception {
        if (null == depGrpId) {
            return null;
        }
        DataObject woDependencyDOForGrpID = (DataObject) CacheUtil.getFromLRUCache("WODEPENDENCY_DO", depGrpId);
        if (woDependencyDOForGrpID == null) {
            SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("WODependency"));
            sqlImpl.addSelectColumn(Column.getColumn("WODependency", "*"));
            Criteria crit = new Criteria(Column.getColumn("WODependency", "REQDEPENDENCYID"), depGrpId, QueryConstants.EQUAL);
            sqlImpl.setCriteria(crit);
            woDependencyDOForGrpID = DataAccessUtil.getInstance().get(sqlImpl);
            ArrayList tableNames = new ArrayList(1);
            tableNames.add("WODependency");
            CacheUtil.addToLRUCache("WODEPENDENCY_DO", depGrpId, woDependencyDOForGrpID, tableNames);
        }

        return (DataObject) woDependencyDOForGrpID.clone();
    }

    /**
     * True when every request woId depends on is completed, or when the CloseDependentRequests
     * setting is not "true". Permission is skipped, so requests the user cannot see are counted
     * too. No depends-on requests gives 0 against 0 and true, and errors also give true.
     */
    public boolean isDependencyReqClosed(Long woId) throws Exception {
        boolean isDepReqClosed = true;
        //check whether the depends-on requests are completed
        String closeDependentRequests = GlobalConfigUtil.getInstance().getGlobalConfigValue("CloseDependentRequests", "RequestFeatures");
        if (!("true".equalsIgnoreCase(closeDependentRequests))) {
            return isDepReqClosed;
        }
        try {
            ArrayList<Long> list = getDependsOnRequestIds(woId);
            int listLength = list.size();
            ArrayList<ArrayList> completedAndPermittedReqlist = getCompletedAndPermittedReqFromList(list, true);
            int listAfterFilteringComplete = completedAndPermittedReqlist.get(0).size();
            if (listLength == listAfterFilteringComplete) {
                return isDepReqClosed;
            } else {
                return !isDepReqClosed;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while checking dependent request is completed or not. workorderID : " + woId);
            e.printStackTrace();
        }
        return isDepReqClosed;
    }

    /**
     * For the group's last dependent request every other member counts as depends-on; for any
     * other request only its direct depends-on edges count. Example: in group {5, 7, 9} with 9 as
     * last dependent, 9 yields 5 and 7 even if only 7 is linked to it by an edge.
     */
    public ArrayList<Long> getDependsOnRequestIds(Long woId) throws Exception {
        Long[] depsOnIds = null;
        if (isLastDependentRequest(woId)) {
            Long depGrpId = getDependentGrpId(woId);
            Criteria lastReqIdCri = new Criteria(Column.getColumn("WODependency", "WORKORDERID"), woId, QueryConstants.NOT_EQUAL);
            depsOnIds = getDepReqIds(depGrpId, lastReqIdCri);
        } else {
            depsOnIds = getDepsOnIds(woId);
        }
        return new ArrayList<Long>(Arrays.asList(depsOnIds));
    }

    /**
     * Folds each request in woIDList into parentDepReq's dependency position. A child in the
     * parent's group is simply removed from it; a child in a different group is only logged; a
     * grouped child of an ungrouped parent hands its membership, edges and last-dependent role to
     * the parent; two ungrouped requests leave nothing to do.
     */
    public void mergeDependentReqs(Long parentDepReq, Long[] woIDList) {
        try {
            Long depGrpId = getDependentGrpId(parentDepReq);
            for (int woCnt = 0; woCnt < woIDList.length; woCnt++) {
                Long childWODepGrpId = getDependentGrpId(woIDList[woCnt]);
                if (childWODepGrpId != null && depGrpId != null && childWODepGrpId.equals(depGrpId)) {
                    // If two dependent request's dependency group ID is same then there will not be any issue in merging so will skip the common dependent ID.  
                    deleteRequestsInDependencyGroup(new Long[]{woIDList[woCnt]}, depGrpId, true);
                } else if (childWODepGrpId != null && depGrpId != null) {
                    logger.log(Level.INFO, "Merging of requests in different dependency group is not possible.");
                } else if (childWODepGrpId != null) {
                    alterDependentGrpReqID(parentDepReq, woIDList[woCnt], childWODepGrpId);
                    alterDepsOnDependentReqID(parentDepReq, woIDList[woCnt], childWODepGrpId); //replace the dependent and depends on ID with parent ID
                    // After the takeover the parent counts as a member of childWODepGrpId, so a
                    // later child in that group is removed and a child in another group is
                    // refused.
                    depGrpId = childWODepGrpId;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while merging requests for dependency marking. workorderID : " + parentDepReq);
            ex.printStackTrace();
        }
    }

    /**
     * Moves group membership from toBChangdDepReqId to depReqId: the first WODependency row loaded
     * for the child is deleted, one for depReqId is queued, history is added, and the combined
     * DataObject is written. The parent's HASDEPENDENCY and any last-dependent change are written
     * before that, each on its own.
     */
    private void alterDependentGrpReqID(Long depReqId, Long toBChangdDepReqId, Long depGrpId) throws Exception {
        try {
            SelectQueryImpl subSQL = getDependencySQL(toBChangdDepReqId);
            DataObject dob = DataAccessUtil.getInstance().get(subSQL);
            dissoDepGrpIdForRequest(dob);
            setHasDependencyValueForRequest(depReqId);
            assoDepGrpIdForRequest(depReqId, depGrpId, dob);
            addDependencyHistory(depReqId, "ADDREQUESTDEPENDENCY", "sdp.requests.viewrequest.adddependentgrouphistory", new String[]{depGrpId.toString()}, dob, Boolean.TRUE.booleanValue());
            // Checked before the write, while the child is still recorded as last dependent;
            // alterLastDependentReq then moves that role to depReqId.
            if (isLastDependentRequest(toBChangdDepReqId)) {
                alterLastDependentReq(depReqId, depGrpId);
            }
            ResourcesUtil.getInstance().update(dob);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while altering dependent group ID. workorderID : " + depReqId);
            ex.printStackTrace();
        }
    }

    /**
     * Returns a clone of the group's cached membership with every row marked deleted, unwritten;
     * null when the group has no rows.
     */
    private DataObject delWODependencyRow(Long depGrpId) throws Exception {
        DataObject dobOrig = getWODependencyDOForGrpId(depGrpId);
        if (dobOrig != null && !dobOrig.isEmpty() && dobOrig.containsTable("WODependency")) {
            DataObject dob = (DataObject) dobOrig.clone();
            Criteria crit = new Criteria(Column.getColumn("WODependency", "REQDEPENDENCYID"), depGrpId, QueryConstants.EQUAL);
            dob.deleteRows("WODependency", crit);
            return dob;
        }
        return null;
    }

    /**
     * Loads the group's edges and marks them all deleted, unwritten; null when there are none.
     */
    private DataObject delWODependencyMarkingRow(Long depGrpId) throws Exception {
        SelectQueryImpl subSQL = new SelectQueryImpl(new Table("WODependencyMarking"));
        subSQL.addSelectColumn(Column.getColumn("WODependencyMarking", "*"));
        Criteria crit = new Criteria(Column.getColumn("WODependencyMarking", "REQDEPENDENCYID"), depGrpId, QueryConstants.EQUAL);
        subSQL.setCriteria(crit);
        DataObject dob = DataAccessUtil.getInstance().get(subSQL);
        if (dob != null && !dob.isEmpty() && dob.containsTable("WODependencyMarking")) {
            dob.deleteRows("WODependencyMarking", crit);
            return dob;
        }
        return null;
    }

    /**
     * Dissolves group depGrpId: deletes all its WODependency rows, its edges and its
     * LastDependentWO row, resets HASDEPENDENCY for woId, and adds history, all in one update that
     * runs only when the cached data holds the LastDependentWO table. The permission exception is
     * caught by this method's own handler, so it ends as a log entry and the caller sees no error.
     */
    public void deleteLastDependentGrp(Long woId, Long depGrpId) throws Exception {
        try {


            if (depGrpId == null) {
                depGrpId = getDependentGrpId(woId);
            }
            DataObject woDOToChkPermission = WorkOrderUtil.getInstance().getWorkOrderDOforID(woId);
            boolean permissionGranted = WorkOrderUtil.getInstance().checkUserAccessPersmission(woId, woDOToChkPermission);
            if (!permissionGranted) {
                logger.log(Level.SEVERE, "User dont have permission for request ID : " + woId + " to dissociate from dependency group ID " + depGrpId);
                throw new Exception("User dont have permission for request ID : " + woId + " to dissociate from dependency group ID " + depGrpId);
            }

            Criteria crit = new Criteria(Column.getColumn("LastDependentWO", "DEPENDENTGROUPID"), depGrpId, QueryConstants.EQUAL);
            DataObject dob = (DataObject) getLastDependentDO().clone();

            DataObject woDepDO = delWODependencyRow(depGrpId);
            DataObject woDepMarkingDO = delWODependencyMarkingRow(depGrpId);
            DataObject woDO = resetHasDependencyValueForRequest(woId);

            if (woDepDO != null) {
                dob.merge(woDepDO);
            }
            if (woDepMarkingDO != null) {
                dob.merge(woDepMarkingDO);
            }
            if (woDO != null){
                dob.merge(woDO);
            }

            if (dob != null && !dob.isEmpty() && dob.containsTable("LastDependentWO")) {
                dob.deleteRows("LastDependentWO", crit);
                addDependencyHistory(woId, "DELETEREQUESTDEPENDENCY", "sdp.requests.viewrequest.singledependent.deletehistory", new String[]{depGrpId.toString()}, dob, Boolean.TRUE.booleanValue());
                WorkOrderUtil.getInstance().update(dob);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while deleting last dependent group ID. " + depGrpId);
            ex.printStackTrace();
        }
    }

    /**
     * Within group depGrpId, rewrites every edge that names childReqId on either side to name
     * parentReqId, and writes at once. Example: child depends on 5 and 9 depends on child become
     * parent depends on 5 and 9 depends on parent.
     */
    private void alterDepsOnDependentReqID(Long parentReqId, Long childReqId, Long depGrpId) throws Exception {
        try {
            SelectQueryImpl subSQL = new SelectQueryImpl(new Table("WODependencyMarking"));
            subSQL.addSelectColumn(Column.getColumn("WODependencyMarking", "*"));
            Criteria crit = new Criteria(Column.getColumn("WODependencyMarking", "REQDEPENDENCYID"), depGrpId, QueryConstants.EQUAL);
            subSQL.setCriteria(crit);
            DataObject dob = DataAccessUtil.getInstance().get(subSQL);
            if (dob != null && !dob.isEmpty() && dob.containsTable("WODependencyMarking")) {
                Criteria depdntCrit = new Criteria(Column.getColumn("WODependencyMarking", "DEPENDENTID"), childReqId, QueryConstants.EQUAL);
                Criteria depsOnCrit = new Criteria(Column.getColumn("WODependencyMarking", "DEPENDSONID"), childReqId, QueryConstants.EQUAL);

                Iterator dependentItr = dob.getRows("WODependencyMarking", depdntCrit);
                while (dependentItr.hasNext()) {
                    Row dependentRow = (Row) dependentItr.next();
                    dependentRow.set("DEPENDENTID", parentReqId);
                    dob.updateRow(dependentRow);
                }
                Iterator dependsOnItr = dob.getRows("WODependencyMarking", depsOnCrit);
                while (dependsOnItr.hasNext()) {
                    Row dependsOnRow = (Row) dependsOnItr.next();
                    dependsOnRow.set("DEPENDSONID", parentReqId);
                    dob.updateRow(dependsOnRow);
                }
                ResourcesUtil.getInstance().update(dob);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while altering depends-on and dependent request Ids in dependent group " + depGrpId);
            ex.printStackTrace();
        }
    }

    /**
     * Lists requests whose groups clash for a merge. If parentDepReq has a group, the list holds
     * each child in a different group, plus the parent when there is any. Otherwise, with more
     * than one child, it holds the first child seen in each distinct group and is emptied when
     * that is a single request, since one group alone does not clash. Example: A and B in group 1
     * and C in group 2 give [A, C]; A and B both in group 1 give [].
     */
    public ArrayList nonDependentReqIDs(Long parentDepReq, Long[] woIDList) {
        boolean hasNonDependentIDs = false;
        ArrayList nonDependentReqs = new ArrayList();
        try {
            Long depGrpId = getDependentGrpId(parentDepReq);
            if (depGrpId != null) {
                for (int woCnt = 0; woCnt < woIDList.length; woCnt++) {
                    Long childWODepGrpId = getDependentGrpId(woIDList[woCnt]);
                    if ((childWODepGrpId != null && depGrpId != null) && (!childWODepGrpId.equals(depGrpId))) {
                        nonDependentReqs.add(woIDList[woCnt]);
                        hasNonDependentIDs = true;
                    }
                }
                if (hasNonDependentIDs) {
                    nonDependentReqs.add(parentDepReq);
                }
            } else if (woIDList.length > 1) {
                HashMap childDepGrp = new HashMap();
                for (int woCnt = 0; woCnt < woIDList.length; woCnt++) {
                    Long childWODepGrpId = getDependentGrpId(woIDList[woCnt]);
                    if (childWODepGrpId != null && !childDepGrp.containsValue(childWODepGrpId)) {
                        childDepGrp.put(woIDList[woCnt], childWODepGrpId);
                        nonDependentReqs.add(woIDList[woCnt]);
                    }
                }
                if (nonDependentReqs.size() == 1) {
                    nonDependentReqs = new ArrayList();
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while getting non-dependent requests for marking dependency. workorderID : " + parentDepReq);
            ex.printStackTrace();
        }
        return nonDependentReqs;
    }

    /**
     * Active-request query scoped like the All_Requests view, widened by the current user's
     * shared-request criteria, joined to the dynamic WorkOrder_Fields table, and limited by an
     * inner join to WODependency so only group members remain.
     */
    public SelectQuery getActiveRequestSQ() throws Exception {
        SelectQuery mappingSql = HdSelectQueryUtil.getInstance().getSelectQuery("All_Requests", new HashMap());

        Criteria scopeCriteria = mappingSql.getCriteria();
        scopeCriteria = scopeCriteria.or(WorkOrderUtil.getInstance().getShareRequestCriteria(ServiceDeskUtil.getInstance().getUserId(), "wo", true));
        mappingSql.setCriteria(scopeCriteria);

        mappingSql.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), "*"));//No I18N
        mappingSql.addJoin(new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, "wo", MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), QueryConstants.LEFT_JOIN));//No I18N
        mappingSql.addSelectColumn(Column.getColumn("WODependency", "WORKORDERID"));//No I18N
        mappingSql.addJoin(new Join("WorkOrder", "WODependency", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, "wo", "WODependency", QueryConstants.INNER_JOIN));//No I18N
        return mappingSql;

    }

    /**
     * Archive counterpart: the associated-incidents archive query limited by an inner join to
     * archived requests that are group members.
     */
    public SelectQuery getArchiveRequestSQ() throws Exception {
        SelectQuery mappingSql = SDArchiveQueryUtil.getInstance().getAssociatedIndicentsSQ();
        mappingSql.addSelectColumn(Column.getColumn("WODependency", "WORKORDERID"));//No i18N
        mappingSql.addSelectColumn(Column.getColumn("WODependency", "REQDEPENDENCYID"));//No i18N
        mappingSql.addJoin(new Join("Arc_WorkOrder", "WODependency", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, QueryConstants.INNER_JOIN));//No I18N
        return mappingSql;
    }


    /**
     * Counts the active requests the view returns in woId's group, leaving woId itself out; the
     * view's own criteria are kept by AND-ing the new ones onto them.
     */
    public Long getActiveRequestCnt(String woId) throws Exception {
        SelectQuery mappingSql = getActiveRequestSQ();
        Long reqDependencyID = getDependentGrpId(new Long(woId));
        Criteria woCri = new Criteria(Column.getColumn("WODependency", "WORKORDERID"), woId, QueryConstants.NOT_EQUAL);
        Criteria depGrpCri = new Criteria(Column.getColumn("WODependency", "REQDEPENDENCYID"), reqDependencyID, QueryConstants.EQUAL);
        woCri = woCri.and(depGrpCri);
        Criteria existing = mappingSql.getCriteria();
        if (existing == null) {
            mappingSql.setCriteria(woCri);
        } else {
            mappingSql.setCriteria(existing.and(woCri));
        }
        CVTableModelImpl impl = HdSelectQueryUtil.getInstance().getTableModel(mappingSql);
        return impl.getTotalRecordsCount();
    }

    /**
     * Same count as getActiveRequestCnt, taken over archived members.
     */
    public Long getArchiveRequestCnt(String woId) throws Exception {
        SelectQuery mappingSql = getArchiveRequestSQ();
        Long reqDependencyID = getDependentGrpId(new Long(woId));
        Criteria woCri = new Criteria(Column.getColumn("WODependency", "WORKORDERID"), woId, QueryConstants.NOT_EQUAL);
        Criteria depGrpCri = new Criteria(Column.getColumn("WODependency", "REQDEPENDENCYID"), reqDependencyID, QueryConstants.EQUAL);
        woCri = woCri.and(depGrpCri);
        Criteria existing = mappingSql.getCriteria();
        if (existing == null) {
            mappingSql.setCriteria(woCri);
        } else {
            mappingSql.setCriteria(existing.and(woCri));
        }
        CVTableModelImpl impl = HdSelectQueryUtil.getInstance().getTableModel(mappingSql);
        return impl.getTotalRecordsCount();
    }

    /**
     * Group size minus woID itself, taken from the cached group membership with no permission
     * filter.
     */
    public int getReqDependencyCnt(Long woID) throws Exception {
        int totalDepCnt = 0;
        Long depGrpId = getDependentGrpId(woID);
        Criteria reqIdCri = new Criteria(Column.getColumn("WODependency", "WORKORDERID"), woID, QueryConstants.NOT_EQUAL);
        Long[] depReqIdsInGrp = getDepReqIds(depGrpId, reqIdCri);
        totalDepCnt = (depReqIdsInGrp != null) ? depReqIdsInGrp.length : totalDepCnt;
        return totalDepCnt;
    }

    /**
     * Formats the count as "(3)"; zero and any error give "(0)".
     */
    public String getReqDepCount(Long woId) throws Exception {
        String reqDepCnt = "(0)";
        try {
            int totalDepCnt = getReqDependencyCnt(woId);
            if (totalDepCnt > 0) {
                reqDepCnt = "(" + (totalDepCnt) + ")";
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while trying to get request dependent count. " + woId);
            ex.printStackTrace();
        }
        return reqDepCnt;
    }

    /**
     * Returns the single dependency group shared by the given requests, as a string: ids without a
     * group are ignored, two distinct groups give "MultiDependencyGroup", and no group at all
     * gives null. Example: groups none, 4, 4 give "4"; 4 and 6 give "MultiDependencyGroup".
     */
    public String checkCyclicDependency(Long[] depReqIdArray) throws Exception {
        String depGrpIdToRtn = null;
        int depGrpCnt = 0;
        for (int reqCount = 0; reqCount < depReqIdArray.length; reqCount++) {
            Long depGrpId = getDependentGrpId(depReqIdArray[reqCount]);
            if (depGrpId != null && !depGrpId.toString().equals(depGrpIdToRtn)) {
                if (++depGrpCnt > 1)  {                   
                    return "MultiDependencyGroup"; //No i18N
                }
                depGrpIdToRtn = depGrpId.toString();
            }
        }
        return depGrpIdToRtn;
    }

    /**
     * Recursive depth-first walk from root over depGraph that adds each reached node, root
     * included, to dfsNodes; the visited map keeps shared nodes and loops from being walked twice.
     */
    private void depthFirstSearch (Long root, HashMap<Long, HashSet<Long>> depGraph,
                            HashMap<Long, Boolean> visited, HashSet<Long> dfsNodes) throws Exception {
        Boolean isRootVisited = visited.get(root);
        if (isRootVisited != null && isRootVisited == true) {
            return;
        } else {
           dfsNodes.add(root);
           visited.put(root, Boolean.TRUE);
        }

        HashSet<Long> adjList = depGraph.get(root);

        if (adjList != null) {
            for (Long i : adjList) {
                depthFirstSearch(i, depGraph, visited, dfsNodes);
            }
         }
     }

    /**
     * True when destination is reachable from source, including when the two are equal.
     */
    public boolean isPathExists(Long source, Long destination, HashMap<Long, HashSet<Long>> depGraph) throws Exception {
       HashSet<Long> dfsNodes = new HashSet<Long>();
       depthFirstSearch(source, depGraph, new HashMap<Long, Boolean>(), dfsNodes);
       return dfsNodes.contains(destination);
     }

    /**
     * Builds a graph from each dependent to what it depends on, over group depGrpId's stored
     * edges, and reports a cycle when parentReq can already reach dependReq, because adding
     * "dependReq depends on parentReq" would close the loop. Example: stored "7 depends on 5"
     * gives edge 7 to 5, so making 5 depend on 7 finds 7 reaching 5 and is refused. A group with
     * no edges gives false.
     */
    private boolean checkRequestCyclicDependency(Long parentReq, Long dependReq, Long depGrpId) throws Exception {
          HashMap<Long, HashSet<Long>> depGraph = new HashMap<Long, HashSet<Long>>();
          SelectQueryImpl subSQL = new SelectQueryImpl(Table.getTable("WODependencyMarking"));
          subSQL.addSelectColumn(Column.getColumn("WODependencyMarking", "*"));
          Criteria crit = new Criteria(Column.getColumn("WODependencyMarking", "REQDEPENDENCYID"), depGrpId, QueryConstants.EQUAL);
          subSQL.setCriteria(crit);
          DataObject dob = DataAccessUtil.getInstance().get(subSQL);
          if (dob != null && !dob.isEmpty() && dob.containsTable("WODependencyMarking")) {
              Iterator iter = dob.getRows("WODependencyMarking");
              while(iter.hasNext()) {
                  Row row = (Row)iter.next();
                  Long dependsOnId = (Long)row.get("DEPENDSONID");
                  Long dependentID = (Long)row.get("DEPENDENTID");
                  // An identical stored edge is reported as a cycle too, so marking an existing
                  // dependency again is refused with the cyclic message.
                  if (dependsOnId.equals(parentReq) && dependentID.equals(dependReq)) {
                      return true;
                  }
                  // Edges point from dependent to depends-on, the direction isPathExists walks.
                  HashSet<Long> adjList = depGraph.get(dependentID);
                  if (adjList == null) {
                      adjList = new HashSet<Long>();
                  }
                  adjList.add(dependsOnId);
                  depGraph.put(dependentID, adjList);
               }
              return isPathExists(parentReq, dependReq, depGraph);
          }
        return false;
     }

    /**
     * Reads the stored HASDEPENDENCY flag; a null value, a missing row or an error give false.
     */
    public boolean hasDependencyForRequest(Long woId) throws Exception {
        boolean hasDependency = false;
        try {
            DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderDOforID(woId);
            if (woDO.containsTable("WorkOrder")) {
                Row woRow = woDO.getRow("WorkOrder");
                if (woRow.get("HASDEPENDENCY") != null) {
                    hasDependency = (Boolean) woRow.get("HASDEPENDENCY");
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while obtaining HASDEPENDENCY value from workorder table. workorderID : " + woId);
            e.printStackTrace();
        }
        return hasDependency;
    }

    /**
     * Puts each id in woIds whose HASDEPENDENCY is true into depRequests with value false;
     * getDependencyReqDetails later sets the ones with pending dependencies to true.
     */
    private void getDependencyRequests(ArrayList woIds, HashMap depRequests) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woIds.toArray(), QueryConstants.IN);
        crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "HASDEPENDENCY"), Boolean.TRUE, QueryConstants.EQUAL));
        DataObject datobj = DataAccessUtil.getInstance().get("WorkOrder", crit);
        Iterator itr = datobj.getRows("WorkOrder", crit);
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            depRequests.put((Long) row.get("WORKORDERID"), Boolean.FALSE);
        }
    }

    /**
     * Joins each edge to the status and WorkOrder row of its depends-on side and selects distinct
     * DEPENDENTID values under the name DEPENDENTIDCOUNT, so a dependent appears once however many
     * requests it waits on.
     */
    private SelectQueryImpl getDepMarkingWithWOStatesSQL() throws Exception {
        SelectQueryImpl subSQL = new SelectQueryImpl(new Table("WODependencyMarking"));
        Join join = new Join("WODependencyMarking", "WorkOrderStates", new String[]{"DEPENDSONID"}, new String[]{"WORKORDERID"}, QueryConstants.INNER_JOIN); //No i18N
        subSQL.addJoin(join);
        Join woJoin = new Join("WorkOrderStates", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, QueryConstants.INNER_JOIN);//No i18N
        subSQL.addJoin(woJoin);
        Column col = Column.getColumn("WODependencyMarking", "DEPENDENTID").distinct();//No i18N
        col.setColumnName("DEPENDENTIDCOUNT");//No i18N
        subSQL.addSelectColumn(col);
        return subSQL;
    }

    /**
     * Returns the ids in woIds that depend on at least one request in a pending status whose
     * ISPARENT is not false, read from column 0 of the table model. Returns null when no status is
     * defined as pending.
     */
    private ArrayList getPendingDependencyRequests(Set woIds) throws Exception {
        ArrayList pendingDepReq = new ArrayList();
        ArrayList pendingStatusList = getPendingStatusIDs();
        if (pendingStatusList == null || pendingStatusList.isEmpty()) {
            return null;
        }
        SelectQueryImpl sqImpl = getDepMarkingWithWOStatesSQL();
        Criteria crit = new Criteria(Column.getColumn("WODependencyMarking", "DEPENDENTID"), woIds.toArray(), QueryConstants.IN);
        crit = crit.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), pendingStatusList.toArray(), QueryConstants.IN));
        // Requests with ISPARENT false are left out, the same value getReqDetailsFromBaseTbl shows
        // as trashed.
        Criteria trashCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"),Boolean.FALSE, QueryConstants.NOT_EQUAL);//No I18N
        crit=crit.and(trashCriteria);
        sqImpl.setCriteria(crit);
        sqImpl.setRange(new Range(1, 0));

        CVTableModelImpl model = SelectQueryUtil.getInstance().getTableModel(sqImpl);
        logger.log(Level.FINE, "CV Table for getting the pending dependency request list : {0}", model);
        if (model != null) {
            int count = model.getRowCount();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    pendingDepReq.add(i, (Long) model.getValueAt(i, 0));
                }
            }
        }
        return pendingDepReq;
    }

    /**
     * Adds history without a system log entry.
     */
    private void addDependencyHistory(Long reqId, String operationName, String message, String[] msgParams, DataObject dob) throws Exception {
        addDependencyHistory(reqId, operationName, message, msgParams, dob, Boolean.FALSE.booleanValue());
    }

    /**
     * Queues a WorkOrderHistory row into dob; nothing is written here. With parameters, message is
     * a resource key resolved with them in the user's locale; without, the text is stored as
     * given. With addSystemLog a system log entry is also recorded, using operation code 1 for
     * ADDREQUESTDEPENDENCY and 3 for any other operation.
     */
    private void addDependencyHistory(Long reqId, String operationName, String message, String[] msgParams, DataObject dob, boolean addSystemLog) throws Exception {
        Long userID = HdServiceDeskUtil.getInstance().getUserId();
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        SDResourceBundle bnd = null;
        try {
            Locale locale = ResourcesUtil.getInstance().getLocale(userID);
            bnd = new SDResourceBundle(locale);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while getting locale for userID : " + userID);
            ex.printStackTrace();
        }
        if(msgParams != null && msgParams.length != 0)
        {
            message = bnd.getString(message, msgParams);
        }
        Row historyRow = workorderHistoryRow(userID, reqId, operationName, message);
        historyDO.addRow(historyRow);
        if (historyDO != null && !historyDO.isEmpty()) {
            dob.merge(historyDO);
        }

        if (addSystemLog) {
            String logMessage = "Request ID : " + reqId + " Operation Performed : " + message;
            int logOperationCode = 4;
            if ("ADDREQUESTDEPENDENCY".equals(operationName)) {
                logOperationCode = 1;
            } else {
                logOperationCode = 3;
            }
            ServiceDeskUtil.getInstance().populateSystemLog("Request", "", logMessage, "", 2, logOperationCode);
        }
    }

    /**
     * The history row is stamped with the current time in epoch milliseconds, and DESCRIPTION
     * stays unset for a null message.
     */
    private Row workorderHistoryRow(Long userID, Long reqId, String operationName, String message) throws Exception {
        Long createdTime = System.currentTimeMillis();
        Row historyRow = new Row("WorkOrderHistory");
        historyRow.set("WORKORDERID", reqId);
        historyRow.set("OPERATIONOWNERID", userID);
        historyRow.set("OPERATION", operationName);
        historyRow.set("OPERATIONTIME", createdTime);
        if (message != null) {
            historyRow.set("DESCRIPTION", message);
        }
        return historyRow;
    }

    /**
     * Maps each id with HASDEPENDENCY true to whether it waits on a pending request; ids without
     * the flag are absent. Example: ids 5, 7 and 9 with only 7 and 9 flagged and 9 waiting on an
     * open request give {7=false, 9=true}. Errors return the map as filled so far.
     */
    public HashMap getDependencyReqDetails(ArrayList requestIds) throws Exception {
        HashMap<Long, Boolean> requestIdHash = new HashMap<Long, Boolean>();
        try {
            if (requestIds != null && !requestIds.isEmpty()) {
                getDependencyRequests(requestIds, requestIdHash);
            }
            if (requestIdHash != null && !requestIdHash.isEmpty()) {
                Set<Long> requestIdsSet = requestIdHash.keySet();
                ArrayList requestIdsArray = getPendingDependencyRequests(requestIdsSet);
                if (requestIdsArray != null && !requestIdsArray.isEmpty()) {
                    for (int reqItr = 0; reqItr < requestIdsArray.size(); reqItr++) {
                        requestIdHash.put((Long) requestIdsArray.get(reqItr), Boolean.TRUE);
                    }
                }
            }
            logger.log(Level.FINE, "Obtained request dependency details : " + requestIdHash);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while getting dependency request details for workorderIds : " + requestIds);
            ex.printStackTrace();
        }
        return requestIdHash;
    } 

    /**
     * Reads the group size limit from the cached GlobalConfig rows for category RequestDependency
     * and parameter RequestCountLimit; 0 when the row is missing or its value is not an integer.
     */
    public int reqDependencyGroupLimit() throws Exception {
        int reqDependencyCountLimit = 0;
        try {
            DataObject dobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestDependency", QueryConstants.LIKE, false);//NO I18N
            Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequestCountLimit", QueryConstants.LIKE, false);//NO I18N
            c1 = c1.and(c2);
            Row r1 = dobj.getRow("GlobalConfig", c1);
            logger.log(Level.FINE, "Row is : {0}", r1);
            if (r1 != null) {
                reqDependencyCountLimit = Integer.parseInt((String) r1.get("PARAMVALUE"));
            }
            logger.log(Level.FINE, "Request Dependency Group Count Limit is : {0}", reqDependencyCountLimit);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while getting request dependency group limit : " + reqDependencyCountLimit);
            ex.printStackTrace();
        }
        return reqDependencyCountLimit;
    }

    /**
     * Status ids whose definition has ISPENDING true; an error returns the list gathered so far.
     */
    private ArrayList getPendingStatusIDs() throws Exception {
        ArrayList pendStatusIDs = new ArrayList();
        try {
            DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
            Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, QueryConstants.EQUAL);
            Iterator itr = stDO.getRows("StatusDefinition", statusCr);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                pendStatusIDs.add(row.get("STATUSID"));
            }
            logger.log(Level.FINE, "Pending Status IDs are : {0}", pendStatusIDs.toString());
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while getting pending status IDs : " + pendStatusIDs);
            ex.printStackTrace();
        }
        return pendStatusIDs;
    }

    /**
     * True when woId waits on at least one pending request.
     */
    public boolean hasPendingDependencyRequests(Long woId) throws Exception {
        boolean hasPendingDepRequests = false;
        try {
            if (woId != null) {
                Set<Long> requestIdsSet = new HashSet<Long>();
                requestIdsSet.add(woId);
                ArrayList requestIdsArray = getPendingDependencyRequests(requestIdsSet);
                // Only one id goes in, so checking the first element is enough.
                if (requestIdsArray != null && !requestIdsArray.isEmpty() && requestIdsArray.get(0).equals(woId)) {
                    hasPendingDepRequests = true;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while checking pending dependency for request IDs : " + woId);
            ex.printStackTrace();
        }
        return hasPendingDepRequests;
    }

    /**
     * True when the user can see fewer group members than the group holds, counting permitted
     * archived plus permitted active members against all members. Example: 5 members with 3 active
     * and 1 archived visible give 4 against 5 and true. Errors give false.
     */
    public boolean isUserPartiallyPermittedForDependencyGroup(Long woId) throws Exception {
        boolean isPartiallyPermitted = false;
        try {
            Long depGrpId = getDependentGrpId(woId);
            Long arcReqsCnt = getPermittedArchiveReqsCntInGrp(depGrpId);
            Long actReqsCnt = getPermittedActiveReqsCntInGrp(depGrpId);

            Long totalPermittedReqsInDepGrp = arcReqsCnt + actReqsCnt;
            Long[] depReqIdsArray = getDepReqIds(depGrpId, null);
            if (depReqIdsArray.length == totalPermittedReqsInDepGrp) {
                return isPartiallyPermitted;
            } else {
                return !isPartiallyPermitted;
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while checking permission for requestIds in dependency group: " + woId);
            ex.printStackTrace();
        }
        return isPartiallyPermitted;
    }

    /**
     * Archived members of the group within the current technician's scope; a null scope criteria
     * leaves only the group filter. Errors give 0.
     */
    private Long getPermittedArchiveReqsCntInGrp(Long depGrpId) throws Exception {
        try {
            Long userID = HdServiceDeskUtil.getInstance().getUserId();
            SelectQueryImpl arcSQL = new SelectQueryImpl(new Table("Arc_WorkOrder"));
            Criteria arcTechCrit = SDArchiveQueryUtil.getInstance().getTechnicianScopeCriteria(userID);
            arcSQL.addJoin(new Join("Arc_WorkOrder", "WODependency", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, QueryConstants.INNER_JOIN));//No I18N
            arcSQL.addSelectColumn(Column.getColumn("WODependency", "WORKORDERID"));//No i18N
            Criteria grpCrit = new Criteria(Column.getColumn("WODependency", "REQDEPENDENCYID"), depGrpId, QueryConstants.EQUAL);
            if (arcTechCrit != null && grpCrit != null) {
                arcTechCrit = arcTechCrit.and(grpCrit);
            } else if (grpCrit != null) {
                arcTechCrit = grpCrit;
            }
            arcSQL.setCriteria(arcTechCrit);
            CVTableModelImpl impl = HdSelectQueryUtil.getInstance().getTableModel(arcSQL);
            return impl.getTotalRecordsCount();
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while getting archive requestIds count in dependency group: " + depGrpId);
            e.printStackTrace();
        }
        return new Long("0");
    }

    /**
     * Active members of the group that the user may see by role or through sharing, AND-ed with
     * the group filter; a null role criteria leaves only the group filter, and sharing is then not
     * used. Errors give 0.
     */
    private Long getPermittedActiveReqsCntInGrp(Long depGrpId) throws Exception {

        try {
            SelectQueryImpl activeSql = new SelectQueryImpl(new Table("WorkOrder"));
            activeSql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, QueryConstants.LEFT_JOIN));
            activeSql.addJoin(new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, QueryConstants.LEFT_JOIN));//No I18N
            activeSql.addJoin(new Join("WorkOrder", "WODependency", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, QueryConstants.INNER_JOIN));
            activeSql.addSelectColumn(Column.getColumn("WODependency", "WORKORDERID"));//No i18N
            Criteria roleCriteria = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue", null); //No I18N
            Criteria shareCriteria = WorkOrderUtil.getInstance().getShareRequestCriteria(ServiceDeskUtil.getInstance().getUserId(), "WorkOrder"); //No I18N
            Criteria actGrpCrit = new Criteria(Column.getColumn("WODependency", "REQDEPENDENCYID"), depGrpId, QueryConstants.EQUAL);
            if (roleCriteria != null && shareCriteria != null) {
                roleCriteria = roleCriteria.or(shareCriteria);
            }
            roleCriteria = (roleCriteria != null) ? roleCriteria.and(actGrpCrit) : actGrpCrit;
            activeSql.setCriteria(roleCriteria);
            CVTableModelImpl impl = HdSelectQueryUtil.getInstance().getTableModel(activeSql);
            return impl.getTotalRecordsCount();
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while getting active requestIds count in dependency group: " + depGrpId);
            e.printStackTrace();
        }
        return new Long("0");

    }

    /**
     * True only when every id is found in the chosen table, judged by comparing the row count with
     * the array length, so a repeated id makes the answer false: [11, 11] fetches one row against
     * a length of 2.
     */
    public boolean isValidWorkorderId(Long[] workorderIds, boolean isArchive) throws Exception {
        String tableName = null;
        Criteria woCrit = null;
        if (isArchive) {
            tableName = "Arc_WorkOrder"; //No I18N
            woCrit = new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), workorderIds, QueryConstants.IN);
        } else {
            tableName = "WorkOrder"; //No I18N
            woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderIds, QueryConstants.IN);
        }
        DataObject workorderDO = DataAccessUtil.getInstance().get(tableName, woCrit);
        if (workorderDO != null && workorderDO.containsTable(tableName)) {
            if (workorderDO.size(tableName) == workorderIds.length) {
                return true;
            }
        }
        return false;
    }

}
