/*
 * Exercises QueueUtil against a store seeded with two sites, three groups and two requests. It
 * covers listing groups by site, moving technicians between groups, assigning requests with
 * history, and mailing group members and the leave list. It also covers resolving and checking
 * groups in API input by site, through a referred site, and for a site-restricted technician. The
 * seed rebuilds the store before each test, and clear resets the API context, thread-locals and
 * licence flags that some tests change.
 */
package com.adventnet.servicedesk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DataStore;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.license.LicenseAPI;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Two sites (Austin 10, Berlin 20), groups Network 31 (Austin), Hardware 32 (Berlin), Archive 33 (Austin, deleted). */
class QueueUtilTest {

    private QueueUtil q;

    @BeforeEach
    void seed() throws Exception {
        DataStore.reset();
        DataStore.load(new JSONObject("{SiteDefinition: [{SITEID: 10}, {SITEID: 20}], SDOrganization: [{ORG_ID: 10, NAME: 'Austin'}, {ORG_ID: 20, NAME: 'Berlin'}],"
                + " QueueDefinition: [{QUEUEID: 31, QUEUENAME: 'Network', SITEID: 10, ISDELETED: false}, {QUEUEID: 32, QUEUENAME: 'Hardware', SITEID: 20, ISDELETED: false},"
                + " {QUEUEID: 33, QUEUENAME: 'Archive', SITEID: 10, ISDELETED: true}],"
                + " AaaUser: [{USER_ID: 11, FIRST_NAME: 'Tess', EMAILID: 'tess@example.com'}, {USER_ID: 12, FIRST_NAME: 'Ravi', EMAILID: 'ravi@example.com'},"
                + " {USER_ID: 13, FIRST_NAME: 'Lena', EMAILID: 'lena@example.com'}, {USER_ID: 14, FIRST_NAME: 'Rita'}],"
                + " Queue_Technician: [{QUEUEID: 31, TECHNICIANID: 11}, {QUEUEID: 31, TECHNICIANID: 12}, {QUEUEID: 32, TECHNICIANID: 13}, {QUEUEID: 33, TECHNICIANID: 11}],"
                + " WorkOrder: [{WORKORDERID: 41, TITLE: 'Printer down', REQUESTERID: 14, SITEID: 10}, {WORKORDERID: 42, TITLE: 'Disk full', REQUESTERID: 14, SITEID: 20}]}"));
        q = QueueUtil.getInstance();
    }

    @AfterEach
    void clear() {
        APIContext.set(null);
        MDHThreadLocal.clear();
        // Puts the licence flags back to all off, undoing the MSP flag the site-restriction test
        // sets.
        LicenseAPI.setForTest(null, false, false, false);
    }

    @Test
    void listsGroupsBySite() throws Exception {
        // Site 10 has Network and the deleted Archive; the one-argument form leaves out deleted
        // groups, while the form with false keeps them.
        assertEquals(Map.of(31L, "Network"), q.getAllQueues(10L));
        assertEquals(Map.of(31L, "Network", 33L, "Archive"), q.getAllQueues(10L, false));
        // Tree entries are labelled "group, site" across all sites, with the deleted 33 left out.
        assertEquals(Map.of(31L, "Network, Austin", 32L, "Hardware, Berlin"), q.getAllQueuesAsTree());
        assertEquals(Map.of(32L, "Hardware"), q.getSiteGroupsAsTree(20L));
        // TreeMap sorts the keys, so the string comparison does not depend on the iteration order
        // of the returned map.
        assertEquals("{31=Network, Austin, 32=Hardware, Berlin}", new TreeMap<>(q.getAllQueuesWithSite()).toString());
        // Tess is in 31 and in the deleted 33, yet only 31 comes back.
        assertEquals(Map.of(31L, "Network"), q.getQueuesOfTech(11L));
        // The name matches regardless of case, and the id is returned as a string.
        assertEquals("31", q.getQueueID("network", 10L));
        assertEquals(20L, q.getSiteIDForQueueID(32L));
        assertFalse(q.isActiveGroup(33L));
    }

    @Test
    void movesTechniciansBetweenGroups() throws Exception {
        // addTechsToQDO only adds rows to the DataObject passed in; they reach the store through
        // ResourcesUtil.add, after which Ravi is in both 31 and 32.
        ResourcesUtil.getInstance().add(q.addTechsToQDO(new DataObject(), 32L, new String[]{"12"}));
        assertEquals(Map.of(31L, "Network", 32L, "Hardware"), q.getQueuesOfTech(12L));

        // Tess's current rows are loaded and handed over so that updateQueuesOfTech can replace
        // her 31 and 33 memberships with 32 alone.
        DataObject tess = DataAccessUtil.getInstance().get("Queue_Technician", techCriteria(11L));
        ResourcesUtil.getInstance().update(q.updateQueuesOfTech(tess, 11L, new String[]{"32"}));
        assertEquals(List.of(32L), values("Queue_Technician", techCriteria(11L), "QUEUEID"));
    }

    @Test
    void putsARequestIntoAGroupAndTakesItOutWithHistory() throws Exception {
        q.addRequestIntoQueue(41L, 31L, 2L, true, "Assigned");
        assertEquals(List.of(31L), values("WorkOrder_Queue", null, "QUEUEID"));
        // Group id 0 takes the request out of its group rather than naming a group.
        q.addRequestIntoQueue(41L, 0L, 2L, false, "Unassigned");
        assertEquals(List.of(), values("WorkOrder_Queue", null, "QUEUEID"));

        // Each call writes one history row with its description and one diff row, with the group
        // id kept as text: null to "31", then "31" to null.
        assertEquals(List.of("Assigned", "Unassigned"), values("WorkOrderHistory", null, "DESCRIPTION"));
        assertEquals(Arrays.asList(null, "31"), values("WorkOrderHistoryDiff", null, "PREV_VALUE"));
        assertEquals(Arrays.asList("31", null), values("WorkOrderHistoryDiff", null, "CURRENT_VALUE"));
    }

    @Test
    void mailsANewRequestToEachTechnicianOfItsGroupOnlyWhenEnabled() throws Exception {
        // The mail rule starts disabled, so the call for request 42 sends no mail; request 41 is
        // checked only after the update enables the rule.
        DataStore.load(new JSONObject("{WorkOrder_Queue: [{WORKORDERID: 41, QUEUEID: 31}, {WORKORDERID: 42, QUEUEID: 32}],"
                + " NotificationRules: [{RULENAME: 'EMail_Tech_On_ReqAddToQ', ISENABLED: false}],"
                + " NotificationTemplate: [{NOTIFYTYPE: 'QueueReqTechNotify_E-Mail', SUBJECT: 'Request ${WorkOrder.WORKORDERID} in ${QueueDefinition.QUEUENAME}',"
                + " CONTENT: '${WorkOrder.TITLE}, from ${AaaUser.FIRST_NAME}'}]}"));
        q.checkAndSendQNotification(42L);
        // With no criteria the update touches every NotificationRules row, here the single rule.
        UpdateQuery enable = new UpdateQueryImpl("NotificationRules");
        enable.setUpdateColumn("ISENABLED", true);
        DataAccessUtil.getInstance().update(enable);
        q.checkAndSendQNotification(41L);

        // The mail is written by a scheduled job, so the test waits for the two Notify_WorkOrder
        // rows before reading the outbox.
        awaitRows("Notify_WorkOrder", 2);
        List<Object> to = values("MailOutbox", null, "TOADDRESS");
        assertEquals(Set.of("tess@example.com", "ravi@example.com"), new HashSet<>(to));
        // The placeholders take the request's id and title, the group's name and the requester
        // Rita's first name.
        assertEquals(List.of("Request 41 in Network", "Request 41 in Network"), values("MailOutbox", null, "SUBJECT"));
        assertEquals(List.of("Printer down, from Rita", "Printer down, from Rita"), values("MailOutbox", null, "CONTENT"));
        assertEquals(List.of(41L, 41L), values("Notify_WorkOrder", null, "WORKORDERID"));
        // Bot notifications are recorded even while the mail rule is off: Lena (13) of group 32 is
        // recorded for request 42, ahead of Tess and Ravi for request 41.
        assertEquals(List.of(13L, 11L, 12L), values("SDPBotNotification", null, "USERID"));
    }

    @Test
    void mailsALeaveToTheTechniciansGroupsAndToTheLeaveList() throws Exception {
        // Tess (11) is on leave 51; GlobalConfig points the leave list at mediator 61, which is
        // Lena.
        DataStore.load(new JSONObject("{TechUnavailability: [{LEAVEID: 51, TECHNICIANID: 11, REASON: 'Vacation'}], EscalateToMediator: [{ESCALATETOID: 61, USERID: 13}],"
                + " GlobalConfig: [{CATEGORY: 'LeaveListNotification', PARAMETER: 'ESCALATETOID', PARAMVALUE: '61'}],"
                + " NotificationTemplate: [{NOTIFYTYPE: 'CancelLeaveNotification_E-mail', SUBJECT: '${AaaUser.FIRST_NAME} is back', CONTENT: 'No ${TechUnavailability.REASON}'}]}"));
        q.notifyQueueLeave(51L, "Cancel");
        q.notifyListLeave(51L, "Cancel");

        List<Object> to = values("MailOutbox", null, "TOADDRESS");
        // The group mail is a single message whose address holds Tess's and Ravi's addresses
        // joined by commas, since both are in group 31.
        assertEquals(Set.of("tess@example.com", "ravi@example.com"), new HashSet<>(Arrays.asList(((String) to.get(0)).split(","))));
        // The leave-list mail goes to Lena alone.
        assertEquals("lena@example.com", to.get(1));
        assertEquals(List.of("Tess is back", "Tess is back"), values("MailOutbox", null, "SUBJECT"));
        assertEquals(List.of("No Vacation", "No Vacation"), values("MailOutbox", null, "CONTENT"));
        // Two QUEUE_CANCEL_LEAVE rows come from the group mail and one LIST_CANCEL_LEAVE row from
        // the leave list.
        assertEquals(List.of("QUEUE_CANCEL_LEAVE", "QUEUE_CANCEL_LEAVE", "LIST_CANCEL_LEAVE"), values("RequestNotification", null, "NOTIFICATIONTYPE"));
    }

    @Test
    void refusesAGroupOfAnotherSiteWithTheMismatchCode() throws Exception {
        EntityBeanObject bean = new EntityBeanObject();
        bean.put("site", new JSONObject().put("id", "10"));
        bean.put("group", new JSONObject().put("id", "32"));
        // Group 32 belongs to Berlin, site 20, so pairing it with Austin, site 10, fails with
        // SITE_GROUP_MISMATCH.
        SDPAPIException refused = assertThrows(SDPAPIException.class, () -> q.validateSG(null, bean, EntityOperation.ADD));
        assertEquals(APICodes.CodeEnum.SITE_GROUP_MISMATCH.getCode(), refused.getCode());

        bean.put("group", new JSONObject().put("name", "NETWORK"));
        q.validateSG(null, bean, EntityOperation.ADD);
        // The name NETWORK is resolved within site 10 regardless of case, and the bean's group is
        // rewritten to the id alone.
        assertEquals("{\"id\":31}", bean.get("group").toString());
    }

    @Test
    void resolvesGroupsByIdOrNameWithinTheReferredSite() throws Exception {
        // This row makes site 20 refer to site 10, so group lookups for site 20 use site 10's
        // groups.
        DataStore.load(new JSONObject("{SiteConfigSettings: [{SITEID: 20, CONFIGTYPE: 4, REFERSITEID: 10}]}"));
        assertEquals(31L, q.validateAndGetGroupIdForAPI(new JSONObject("{name: 'network'}"), 20L, null));
        // Berlin's own group 32 is not found through the referred site unless it is the record's
        // current group, as the next line shows.
        assertNull(q.validateAndGetGroupIdForAPI(new JSONObject("{id: 32}"), 20L, null));
        assertEquals(32L, q.validateAndGetGroupIdForAPI(new JSONObject("{id: 32}"), 20L, 32L));
        // A deleted group passes by name only when it is the record's current group.
        assertEquals(33L, q.validateAndGetGroupIdForWorkOrderAPI(new JSONObject("{id: 99, name: 'archive'}"), 10L, 33L));
        assertNull(q.validateAndGetGroupIdForWorkOrderAPI(new JSONObject("{id: 99, name: 'archive'}"), 10L, null));
    }

    @Test
    void limitsARestrictedTechnicianToTheSitesMapped() throws Exception {
        DataStore.load(new JSONObject("{AaaLogin: [{LOGIN_ID: 11, USER_ID: 11, NAME: 'tess'}], AaaAccount: [{ACCOUNT_ID: 11, LOGIN_ID: 11}],"
                + " SDAuthorizedRole: [{ACCOUNT_ID: 11, ROLE_ID: 15}], PortalTechnicians: [{HELPDESKID: 1, USERID: 11}], UserSiteMapping: [{USERID: 11, SITEID: 20}]}"));
        MDHThreadLocal.setHelpdeskId(1L);
        MDHThreadLocal.setUserId(11L);
        APIRequest request = new APIRequest(null, EntityOperation.ADD, null, false);
        // validateAndGetGroupId takes no request argument, so the transient values set below reach
        // it only through this context.
        APIContext.set(request);

        // Tess is restricted to site 20: group 31 of site 10 is refused and 32 of site 20 allowed,
        // unless 31 is the request template's group.
        assertNull(q.validateAndGetGroupId(new JSONObject("{id: 31}"), null, 11L, "Requests"));
        assertEquals(32L, q.validateAndGetGroupId(new JSONObject("{id: 32}"), null, 11L, "Requests"));
        request.setTransientValue("requestTemplateGroup", 31L);
        assertEquals(31L, q.validateAndGetGroupId(new JSONObject("{id: 31}"), null, 11L, "Requests"));
        // The template's group is let through, not another group asked for beside it.
        request.setTransientValue("requestTemplateGroup", 32L);
        assertNull(q.validateAndGetGroupId(new JSONObject("{id: 31}"), null, 11L, "Requests"));

        // By name the sites limit only under an MSP licence.
        request.setTransientValue("requestTemplateGroup", null);
        assertEquals(31L, q.validateAndGetGroupId(new JSONObject("{name: 'Network'}"), null, 11L, "Requests"));
        assertTrue(q.isUserAllowed(31L));
        LicenseAPI.setForTest(null, true, false, false);
        // Under the MSP flag the site limit applies by name too, and isUserAllowed follows the
        // same site mapping.
        assertNull(q.validateAndGetGroupId(new JSONObject("{name: 'Network'}"), null, 11L, "Requests"));
        assertFalse(q.isUserAllowed(31L));
        assertTrue(q.isUserAllowed(32L));
        request.setTransientValue("requestTemplateGroup", 32L);
        // A template group other than the one named does not lift the limit.
        assertNull(q.validateAndGetGroupId(new JSONObject("{name: 'Network'}"), null, 11L, "Requests"));
    }

    @Test
    void deletingAGroupClearsWhatPointedAtIt() throws Exception {
        DataStore.load(new JSONObject("{RequestTemplate_Fields: [{TEMPLATEID: 1, GROUPID: 31}, {TEMPLATEID: 2, GROUPID: 32}], TaskTemplateDetails: [{TEMPLATEID: 3, GROUPID: 31, MARKEDGROUP: 31}],"
                + " QueueEscalation: [{QUEUEID: 31, ESCALATETOID: 61}], EscalateToMediator: [{ESCALATETOID: 61, USERID: 13}, {ESCALATETOID: 62, USERID: 12}],"
                + " QueueRoleToUserMapping: [{QUEUEID: 31, USERID: 11}]}"));
        q.handleGroupDeletion(31L);
        q.handleOnDeleteCascade(31L);

        // Template 1 pointed at 31 and loses its group; template 2 keeps 32.
        assertEquals(Arrays.asList(null, 32L), values("RequestTemplate_Fields", null, "GROUPID"));
        Row task = DataAccessUtil.getInstance().get("TaskTemplateDetails", null).getFirstRow("TaskTemplateDetails");
        assertNull(task.get("GROUPID"));
        assertNull(task.get("MARKEDGROUP"));
        // Mediator 61, the escalation target of group 31, is removed; 62 stays.
        assertEquals(List.of(62L), values("EscalateToMediator", null, "ESCALATETOID"));
        assertEquals(List.of(), values("QueueRoleToUserMapping", null, "QUEUEID"));
        // Group 31's technician rows are gone, leaving Lena in 32 and Tess in the deleted 33.
        assertEquals(List.of(32L, 33L), values("Queue_Technician", null, "QUEUEID"));
    }

    private static Criteria techCriteria(Long technicianId) {
        return new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), technicianId, QueryConstants.EQUAL);
    }

    /**
     * A null criteria reads every row of the table; values come in the order the store returns
     * them, and several assertions compare them as lists.
     */
    private static List<Object> values(String table, Criteria criteria, String column) throws Exception {
        List<Object> values = new ArrayList<>();
        DataAccessUtil.getInstance().get(table, criteria).get(table, column).forEachRemaining(values::add);
        return values;
    }

    /** Waits for the mail job, which runs on the scheduler's thread, to write its last rows. */
    private static void awaitRows(String table, int count) throws Exception {
        // Polls at most 100 times, 50 ms apart, about five seconds in all, and returns quietly on
        // timeout, leaving the failure to the assertions that follow.
        for (int i = 0; i < 100 && DataAccessUtil.getInstance().get(table, null).size(table) < count; i++) {
            Thread.sleep(50);
        }
    }
}
