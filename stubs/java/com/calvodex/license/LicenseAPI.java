/* Stand-in for the licence server: no licence can be had, so it refuses: no edition, no MSP or SCP, every helpdesk's licence expired. Only a test's own call to setForTest changes that. */
package com.calvodex.license;

public final class LicenseAPI {

    private static volatile String edition;
    private static volatile boolean msp;
    private static volatile boolean scp;
    private static volatile boolean helpdesksLicensed;

    private LicenseAPI() {
    }

    /** The licensed edition (e.g. "Standard"); null: none. */
    public static String getEdition() {
        return edition;
    }

    public static boolean isMSP() {
        return msp;
    }

    public static boolean isSCP() {
        return scp;
    }

    public static boolean isHelpdeskLicenseExpired(Long helpdeskId) {
        return !helpdesksLicensed;
    }

    /** For tests only: sets what the licence grants. Nothing in the program calls it. */
    public static void setForTest(String testEdition, boolean testMsp, boolean testScp, boolean testHelpdesksLicensed) {
        edition = testEdition;
        msp = testMsp;
        scp = testScp;
        helpdesksLicensed = testHelpdesksLicensed;
    }
}
