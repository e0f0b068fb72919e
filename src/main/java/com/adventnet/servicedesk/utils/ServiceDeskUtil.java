/*
 * Answers user, role, site, setting and licence questions from the data store through one shared
 * instance. The thread's user comes from MDHThreadLocal, while request-bound calls resolve the
 * remote user through AaaLogin. Every role check goes through getRoles, and site restriction
 * reuses the same role names. Settings getters delegate to GlobalConfigUtil with a default.
 * Whole-table snapshots and the site map are cached through CacheUtil, tied to the tables whose
 * writes drop them. Session messages build up in lists kept per session.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DataStore;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.license.LicenseAPI;
import com.calvodex.mdh.MDHThreadLocal;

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

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user, roles, system log, global settings and licence questions that the whole service desk
 * asks. The thread's user and helpdesk are those of MDHThreadLocal; a user's roles are the AaaRole
 * rows joined through AaaLogin, AaaAccount and SDAuthorizedRole; a technician is a user listed in
 * PortalTechnicians for the thread's helpdesk.
 */
public class ServiceDeskUtil {

    private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();
    /**
     * One shared checker, returned by getSDAuthorizationUtil; it calls back into this class for
     * the user id and the roles.
     */
    private static final SDAuthorizationUtil AUTHORIZATION_UTIL = new SDAuthorizationUtil();

    public static ServiceDeskUtil getInstance() {
        return INSTANCE;
    }

    public static SDAuthorizationUtil getSDAuthorizationUtil() {
        return AUTHORIZATION_UTIL;
    }

    /** The user the current thread works for. */
    public Long getUserId() {
        return MDHThreadLocal.getUserId();
    }

    /** The user signed in on the request (its remote user is the AaaLogin NAME). */
    public Long getLoggedInUserID(HttpServletRequest request) {
        // getRemoteUser is null when the container has not authenticated the request; then no
        // query runs and the result is null.
        String loginName = request.getRemoteUser();
        Row login = loginName == null ? null
                : DataStore.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL)).getFirstRow("AaaLogin");
        // Only the first matching login row is used; no row gives null.
        return login == null ? null : login.getLong("USER_ID");
    }

    private static Row user(Long userId) {
        // Null when no AaaUser row has the id, which getUserName checks for.
        return DataStore.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL)).getFirstRow("AaaUser");
    }

    public String getUserName(Long userId) {
        Row user = user(userId);
        // Only FIRST_NAME is returned as the name.
        return user == null ? null : user.getString("FIRST_NAME");
    }

    /** The user marked ISSYSTEMUSER, in whose name the service desk acts on its own. */
    public Long getSystemUser() {
        // When several users are flagged, the first row returned wins; none flagged gives null.
        Row user = DataStore.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "ISSYSTEMUSER"), Boolean.TRUE, QueryConstants.EQUAL)).getFirstRow("AaaUser");
        return user == null ? null : user.getLong("USER_ID");
    }

    private static Set<String> getRoles(Long userId) {
        if (userId == null) {
            // No query runs for a null id, so with no thread user or no signed-in user every role
            // check answers false.
            return Collections.emptySet();
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        // These inner joins chain AaaLogin to AaaAccount by LOGIN_ID, then to SDAuthorizedRole by
        // ACCOUNT_ID, then to AaaRole by ROLE_ID. A link missing at any step drops that role, so a
        // user without an account or an authorised role gets an empty set.
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, QueryConstants.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "SDAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, QueryConstants.INNER_JOIN));
        query.addJoin(new Join("SDAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, QueryConstants.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
        Set<String> roles = new HashSet<>();
        // Only NAME is selected, so each value is a role name; the set removes names repeated
        // across several accounts.
        for (Object name : DataStore.columnValues(query)) {
            roles.add(String.valueOf(name));
        }
        return roles;
    }

    /** Whether the thread's user holds the role. */
    public boolean isUserContainsRole(String roleName) {
        // Uses the thread's user.
        return isUserContainsRole(roleName, getUserId());
    }

    public boolean isUserContainsRole(String roleName, Long userId) {
        // Roles are queried afresh on every call; nothing is cached here.
        return getRoles(userId).contains(roleName);
    }

    /** Whether the user is a technician of the thread's helpdesk. */
    public boolean isTechnicianCheck(Long userId) {
        // The thread's helpdesk is part of the match, so the same user can be a technician in one
        // helpdesk and not in another.
        Criteria criteria = new Criteria(Column.getColumn("PortalTechnicians", "USERID"), userId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("PortalTechnicians", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
        // A null user gives false whatever the query finds; otherwise any matching row makes the
        // user a technician.
        return userId != null && DataStore.get("PortalTechnicians", criteria).containsTable("PortalTechnicians");
    }

    /** "Technician" or "Requester" for the thread's user; null when the thread has no user. */
    public String getUserType() {
        Long userId = getUserId();
        // Any thread user who is not a technician of the thread's helpdesk counts as a requester.
        return userId == null ? null : isTechnicianCheck(userId) ? "Technician" : "Requester";
    }

    /** The thread's helpdesk's technicians by first name: user id to USERID and NAME. */
    public LinkedHashMap<Long, HashMap> getAllTechBasicDetails() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
        query.addJoin(new Join("PortalTechnicians", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, QueryConstants.INNER_JOIN));
        // All AaaUser columns are fetched, but only USER_ID and FIRST_NAME end up in the details
        // map.
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        query.setCriteria(new Criteria(Column.getColumn("PortalTechnicians", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
        // Ascending by first name, so "Ann" comes before "Bob"; the LinkedHashMap keeps that
        // order.
        query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        LinkedHashMap<Long, HashMap> techs = new LinkedHashMap<>();
        DataStore.get(query).getRows("AaaUser").forEachRemaining(user -> {
            HashMap details = new HashMap();
            details.put("USERID", user.getLong("USER_ID"));
            details.put("NAME", user.getString("FIRST_NAME"));
            // Keyed by user id, so a user met twice keeps one entry in its first place, holding
            // the later details.
            techs.put(user.getLong("USER_ID"), details);
        });
        return techs;
    }

    /**
     * A new instance of the class registered for the key (GlobalConfig: category UTIL_CLASS,
     * parameter the key), else of the default class; null when there is neither.
     */
    public static Object getUtilClassInstance(String key, String defaultClassName) throws ReflectiveOperationException {
        // The key is the GlobalConfig parameter under the category UTIL_CLASS; the default class
        // name is used when no value is stored.
        String className = GlobalConfigUtil.getInstance().getGlobalConfigValue(key, "UTIL_CLASS", defaultClassName);
        // Builds a fresh object on every call through the no-argument constructor. Load or
        // construction failures reach the caller as ReflectiveOperationException.
        return className == null ? null : Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** Adds a SystemLog row: module, category, message, remarks, severity, operation, user and time. */
    public void populateSystemLog(String module, String category, String message, String remarks, int severity, int operation) throws DataAccessException {
        Row row = new Row("SystemLog");
        row.set("MODULE", module);
        row.set("CATEGORY", category);
        row.set("MESSAGE", message);
        row.set("REMARKS", remarks);
        row.set("SEVERITY", severity);
        row.set("OPERATION", operation);
        // Taken from the thread, so a log written with no thread user gets a null USERID.
        row.set("USERID", getUserId());
        row.set("LOGTIME", System.currentTimeMillis());
        DataObject dataObject = new DataObject();
        dataObject.addRow(row);
        // Stored through DataAccessUtil; a failed write reaches the caller as DataAccessException.
        DataAccessUtil.getInstance().add(dataObject);
    }

    /** Every GlobalConfig row (CATEGORY, PARAMETER, PARAMVALUE), cached until the table is written. */
    public DataObject getGlobalConfigCache() {
        return cachedTable("GLOBALCONFIG_DO", "GlobalConfig");
    }

    /** Every row of the table, cached under the name until the table is written. */
    static DataObject cachedTable(String cacheName, String table) {
        // On a miss the whole table is read with null criteria. The table list passed to
        // addToCache is what lets a write to that table drop the entry, so the next call reloads
        // it.
        DataObject rows = (DataObject) CacheUtil.getFromCache(cacheName);
        if (rows == null) {
            rows = DataStore.get(table, null);
            CacheUtil.addToCache(cacheName, rows, Collections.singletonList(table));
        }
        return rows;
    }

    /** The server's home folder: the system property sd.home, else the working folder. */
    public String getServerHomeDir() {
        // sd.home wins whenever it is set; user.dir is the JVM's working folder.
        return System.getProperty("sd.home", System.getProperty("user.dir"));
    }

    /** The largest attachment size in MB (GlobalConfig FileAttachmentSize of Attachments, else 10). */
    public String getFileAttachmentSize() {
        // Returned as text, such as "10"; callers parse it themselves.
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("FileAttachmentSize", "Attachments", "10");
    }

    public static boolean isMSPLicense() {
        return LicenseAPI.isMSP();
    }

    public static boolean isSCPLicense() {
        return LicenseAPI.isSCP();
    }

    public static boolean isMSPOrSCP() {
        // True for either licence kind; each check asks LicenseAPI again.
        return isMSPLicense() || isSCPLicense();
    }

    /** The licensed edition; null when there is none. */
    public String getLicenseType() {
        return LicenseAPI.getEdition();
    }

    /** The service desk's web address as host:port (GlobalConfig SDWebUrl of ServerSettings, else this machine on jetty.http.port). */
    public String getSDWebUrl() {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("SDWebUrl", "ServerSettings", "127.0.0.1:" + System.getProperty("jetty.http.port", "8080"));
    }

    /** The service desk's web scheme (GlobalConfig SDWebScheme of ServerSettings, else http). */
    public String getScheme() {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("SDWebScheme", "ServerSettings", "http");
    }

    /** Whether the module is on: its GlobalConfig value in ModuleSettings is not "false". */
    public boolean isModuleEnabled(String module) {
        // Only "false", in any letter case, turns a module off. A null value, or text such as
        // "no", leaves it enabled.
        return !"false".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue(module, "ModuleSettings"));
    }

    /** A display option: the GlobalConfig value of the parameter in the category, "false" when not set. */
    public String showLogo(String category, String parameter) {
        // The value comes back as text, so callers compare it with "true" or "false" themselves.
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category, "false");
    }

    /** Keeps a failure message in the session for the next page (session attribute failureMessages), HTML-escaped when asked. */
    public static void addFailureMessage(HttpServletRequest request, String message, boolean escape) {
        // Escaping applies only here; success messages are stored exactly as given.
        addMessage(request, "failureMessages", escape ? StringEscapeUtils.escapeHtml(message) : message);
    }

    public static void addSuccessMessage(HttpServletRequest request, String message) {
        addMessage(request, "successMessages", message);
    }

    private static void addMessage(HttpServletRequest request, String attribute, String message) {
        // getSession creates a session when none exists. The list is made on first use and then
        // added to in place, so messages build up until the attribute is removed elsewhere.
        List<String> messages = (List<String>) request.getSession().getAttribute(attribute);
        if (messages == null) {
            messages = new ArrayList<>();
            request.getSession().setAttribute(attribute, messages);
        }
        messages.add(message);
    }

    /** Site id to name: the SiteDefinition rows, named by their SDOrganization row (ORG_ID = SITEID); cached until either is written. */
    public HashMap<Long, String> getAllSite() {
        HashMap<Long, String> sites = (HashMap<Long, String>) CacheUtil.getFromCache("ALL_SITES");
        if (sites == null) {
            // A LinkedHashMap behind the HashMap type, so the ids keep the order SiteDefinition
            // returns them in.
            sites = new LinkedHashMap<>();
            DataObject names = DataStore.get("SDOrganization", null);
            for (Iterator<Object> ids = DataStore.get("SiteDefinition", null).get("SiteDefinition", "SITEID"); ids.hasNext(); ) {
                // SITEID may come back as any Number, so it is widened to Long to match the map
                // keys and the ids callers pass in.
                Long siteId = ((Number) ids.next()).longValue();
                // The name is looked up in the SDOrganization rows already read, with no query per
                // site; a site with no such row maps to null.
                sites.put(siteId, (String) names.getValue("SDOrganization", "NAME", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, QueryConstants.EQUAL)));
            }
            // A write to either table drops the cached map, so a new site or a renamed
            // organisation shows up on the next call.
            CacheUtil.addToCache("ALL_SITES", sites, Arrays.asList("SiteDefinition", "SDOrganization"));
        }
        return sites;
    }

    public String getSiteName(Long siteId) {
        // Null both for an unknown id and for a site with no name row.
        return getAllSite().get(siteId);
    }

    /** The site whose configuration of the kind (4: support groups) the site uses. */
    public Long getReferedSiteID(Long siteId, int configType) throws DataAccessException {
        return AdminOperationalUtil.getInstance().getReferedSiteID(siteId, configType);
    }

    /** The active support groups by site: site id ("0": no site) to [site name, {group id: [group name]}]. */
    public JSONObject getSiteGroupModel() {
        JSONObject model = new JSONObject();
        // Only groups whose ISDELETED is false are included; they are added in row order.
        Iterator<Row> groups = DataStore.get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, QueryConstants.EQUAL)).getRows("QueueDefinition");
        while (groups.hasNext()) {
            Row group = groups.next();
            Long siteId = group.getLong("SITEID");
            // All groups without a site share the key "0", whose name entry is "".
            String key = siteId == null ? "0" : siteId.toString();
            if (!model.has(key)) {
                // Made the first time a site is seen: index 0 holds the site name and index 1 the
                // group map that later groups fill. For example, group 5 "Network" at site 3
                // "Paris" gives {"3": ["Paris", {"5": ["Network"]}]}.
                model.put(key, new JSONArray().put(siteId == null ? "" : String.valueOf(getSiteName(siteId))).put(new JSONObject()));
            }
            model.getJSONArray(key).getJSONObject(1).put(group.getString("QUEUEID"), new JSONArray().put(group.getString("QUEUENAME")));
        }
        return model;
    }

    /** The sites the user is mapped to (UserSiteMapping: USERID, SITEID), id to name; the same for every module. */
    public Map<Long, String> getUserSites(Long userId, String module) {
        Map<Long, String> sites = new LinkedHashMap<>();
        // The module is not used. Each SITEID is widened to Long and named through the cached site
        // map, so an unnamed site maps to null.
        DataStore.get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, QueryConstants.EQUAL)).get("UserSiteMapping", "SITEID")
                .forEachRemaining(id -> sites.put(((Number) id).longValue(), getSiteName(((Number) id).longValue())));
        return sites;
    }

    /** Whether the thread's user sees only the sites they are mapped to: they hold "Restrict site access" and not SDAdmin. */
    public boolean isRestrictedAccess() {
        return restrictsSites(getRoles(getUserId()));
    }

    private static boolean restrictsSites(Set<String> roles) {
        // SDAdmin lifts the restriction even when both roles are held.
        return roles.contains("Restrict site access") && !roles.contains("SDAdmin");
    }

    /** The same restriction for every module. */
    public boolean isRestrictedAccess(String module) {
        // The module is not used.
        return isRestrictedAccess();
    }

    /**
     * The records (by their site column) in the user's sites, and in no site when the user holds ViewRequestsNotInAnySite, when the
     * user's site access is restricted (as isRestrictedAccess); null when it is not.
     */
    public Criteria getUserSiteCriteria(Column siteColumn, Long userId) {
        // Uses the roles of the given user, not the thread's user, so this can scope a query for
        // any user.
        Set<String> roles = getRoles(userId);
        if (!restrictsSites(roles)) {
            // A null result tells the caller to add no site condition at all.
            return null;
        }
        // The ids of the user's mapped sites become the IN list; sites 3 and 7 give siteColumn IN
        // (3, 7).
        Criteria sites = new Criteria(siteColumn, getUserSites(userId, null).keySet().toArray(), QueryConstants.IN);
        // Rows whose site column is null are added with OR, so they widen the site list instead of
        // narrowing it.
        return roles.contains("ViewRequestsNotInAnySite") ? sites.or(new Criteria(siteColumn, null, QueryConstants.EQUAL)) : sites;
    }
}
