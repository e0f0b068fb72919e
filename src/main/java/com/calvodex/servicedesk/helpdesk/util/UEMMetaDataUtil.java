/*
 * Reads one compatibility setting from GlobalConfig under the "UEM Products" category.
 */
package com.calvodex.servicedesk.helpdesk.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/** Facts about the UEM/DC servers this service desk works with. */
public class UEMMetaDataUtil {

    /** The oldest server build that works with this service desk (GlobalConfig CompatibleBuildNumber of UEM Products, else 100371). */
    public static int getCompatibleBuildNumber() {
        // The stored value must be a plain integer, because any other text makes parseInt throw a
        // NumberFormatException.
        return Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("CompatibleBuildNumber", "UEM Products", "100371"));
    }
}
