/*
 * Prepares change notification texts and change list filters. getReplacedString walks a replace
 * list of variable entries and fills each variable found in the text from the change's data
 * object, the comments or the user's name. getSiteAndGroupRestrictionCriteriaForChange combines
 * the user's site scope with optional site and group filters on ChangeDetails. replaceLink
 * substitutes the change's web address into the subject and content.
 */
package com.adventnet.servicedesk.change;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.commons.lang.StringEscapeUtils;

/** The change module's notification texts. */
public class ChangeManagementUtil {

    private static final ChangeManagementUtil INSTANCE = new ChangeManagementUtil();

    public static ChangeManagementUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The text with each variable of the replace list (NotificationUtil.getReplaceListForChange) filled from the change's
     * data object; $Comments takes the comments and $User the user's name. Values put into content are HTML-escaped.
     */
    public String getReplacedString(String text, DataObject changeDO, ArrayList replaceList, String comments, Long userId, boolean isContent) {
        for (Object item : replaceList) {
            String[] variable = (String[]) item;
            // A null text skips every entry and comes back as null; a variable absent from the
            // text costs no lookup.
            if (text == null || !text.contains(variable[0])) {
                continue;
            }
            // The one-element entries $Comments and $User must be matched before the data object
            // read, because only three-element entries have a table and a column to read.
            Object value = "$Comments".equals(variable[0]) ? comments : "$User".equals(variable[0]) ? ServiceDeskUtil.getInstance().getUserName(userId)
                    : changeDO.getFirstValue(variable[1], variable[2]);
            String shown = value == null ? "" : value.toString();
            // Only content is escaped, so an HTML body shows a value like a<b literally while the
            // subject keeps the raw text; a null value becomes an empty string.
            text = text.replace(variable[0], isContent ? StringEscapeUtils.escapeHtml(shown) : shown);
        }
        return text;
    }

    /**
     * The changes of the site (a negative siteId: every site) and of the group (null: every group), and, with userScope, only those in
     * the user's sites when their site access is restricted; null when nothing restricts.
     */
    public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId, String groupId, boolean userScope, Long userId) {
        // Without userScope the criteria starts as null, so if there is no site or group filter
        // either, the method returns null.
        Criteria criteria = userScope ? ServiceDeskUtil.getInstance().getUserSiteCriteria(Column.getColumn("ChangeDetails", "SITEID"), userId) : null;
        for (String[] filter : new String[][]{{"SITEID", siteId}, {"GROUPID", groupId}}) {
            // A value starting with "-" means every site or group and adds no condition; e.g.
            // siteId "-1" with groupId "7" gives only GROUPID = 7. A non-numeric value fails in
            // Long.valueOf.
            if (filter[1] != null && !filter[1].startsWith("-")) {
                Criteria value = new Criteria(Column.getColumn("ChangeDetails", filter[0]), Long.valueOf(filter[1]), QueryConstants.EQUAL);
                criteria = criteria == null ? value : criteria.and(value);
            }
        }
        return criteria;
    }

    /** {"subject", "content"} with $ChangeLink replaced by the web address of the change. */
    public Hashtable replaceLink(String subject, String content, Long userId, Long changeId) {
        ServiceDeskUtil util = ServiceDeskUtil.getInstance();
        String link = util.getScheme() + "://" + util.getSDWebUrl() + "/ui/changes/" + changeId + "/details";
        Hashtable<String, String> replaced = new Hashtable<>();
        replaced.put("subject", subject.replace("$ChangeLink", link));
        replaced.put("content", content.replace("$ChangeLink", link));
        return replaced;
    }
}
