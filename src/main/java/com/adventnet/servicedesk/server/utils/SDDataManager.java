/*
 * Answers two server-wide questions through one shared instance: where the server's home folder
 * is, taken from ServiceDeskUtil, and whether rebranding is on, read through GlobalConfigUtil.
 */
package com.adventnet.servicedesk.server.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;

/** The server's own folders and facts. */
public class SDDataManager {

    private static final SDDataManager INSTANCE = new SDDataManager();

    public static SDDataManager getInstance() {
        return INSTANCE;
    }

    /** The server's home folder, ending with a separator, under which its data folders (archive, integration, ...) lie. */
    public String getRootDir() {
        // Always ends with File.separator, so callers can append a folder name directly.
        return ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator;
    }

    /** Whether the service desk runs under another brand: GlobalConfig IsRebranded of Rebranding is "true". */
    public boolean isRebranded() {
        // Boolean.parseBoolean gives false for null and for any text other than true in some
        // letter case, so an unset parameter means not rebranded.
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IsRebranded", "Rebranding"));
    }
}
