/*
 * Stores the bot's on/off state: only the command enable_bot, in any letter case, enables it; any
 * other command, null included, disables it.
 */
package com.calvodex.servicedesk.ziabot.util;

import com.calvodex.servicedesk.sdpai.utils.AIUtil;

/** The chat bot's status: the AI setting ZIABOT_STATUS, "enabled" or "disabled". */
public class ZiaBotUtil {

    /** Turns the bot on (enable_bot) or off (disable_bot). */
    public static void updateZiaBotStatus(String command) throws Exception {
        AIUtil.setAIProperty("ZIABOT_STATUS", "enable_bot".equalsIgnoreCase(command) ? "enabled" : "disabled");
    }
}
