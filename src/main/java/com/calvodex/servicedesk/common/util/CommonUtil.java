package com.calvodex.servicedesk.common.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** Small helpers shared by the service desk's pages. */
public class CommonUtil {

    private static final CommonUtil INSTANCE = new CommonUtil();

    public static CommonUtil getInstance() {
        return INSTANCE;
    }

    /** The user's name as shown on a page; "-" when there is no such user. */
    public String getDispUserName(Long userId) {
        String name = userId == null ? null : ServiceDeskUtil.getInstance().getUserName(userId);
        return name == null ? "-" : name;
    }

    /** The text cut to maxLength characters, "..." marking a cut. */
    public String trimStrLength(String text, int maxLength) {
        return text == null || text.length() <= maxLength ? text : text.substring(0, maxLength) + "...";
    }
}
