package com.adventnet.servicedesk.utils;

/** The help desk's own questions on top of those of ServiceDeskUtil. */
public class HdServiceDeskUtil extends ServiceDeskUtil {

    private static final HdServiceDeskUtil INSTANCE = new HdServiceDeskUtil();

    public static HdServiceDeskUtil getInstance() {
        return INSTANCE;
    }
}
