/*
 * Saves SMS settings through the SmsConfigUtil singleton against an in-memory DataStore seeded
 * with one integration service and its action. It checks what checkSmsConfigDetails returns,
 * whether isSMSGatewayConfigured agrees, and that an audit row names the provider. Later saves
 * with no action id are expected to leave one settings row and an unconfigured gateway.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataStore;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SmsConfigUtilTest {

    /**
     * The test puts helpdesk and user ids on the thread; clearing them after each test stops them
     * reaching later tests run on the same thread.
     */
    @AfterEach
    void clearThread() {
        MDHThreadLocal.clear();
    }

    @Test
    void savedSettingsAreReadBackAndDecideWhetherTheGatewayIsConfigured() throws Exception {
        DataStore.reset();
        // Action 7 belongs to service 5, so the audit diff is expected to quote that service's
        // name, TextGateway.
        DataStore.load(new JSONObject("{IntegrationService: [{SERVICEID: 5, SERVICENAME: 'TextGateway'}], IntegrationServiceAction: [{ACTIONID: 7, SERVICEID: 5}]}"));
        MDHThreadLocal.setHelpdeskId(9L);
        MDHThreadLocal.setUserId(10L);
        SmsConfigUtil sms = SmsConfigUtil.getInstance();

        sms.updateSmsConfigDetails(false, 7L, "UCS2");

        assertEquals(new HashMap<>(Map.of("smsMail", false, "actionId", 7L, "unicode_type", "UCS2")), sms.checkSmsConfigDetails());
        assertTrue(sms.isSMSGatewayConfigured());
        Row audit = DataStore.get("AdminAuditHistory", null).getFirstRow("AdminAuditHistory");
        assertEquals("sms", audit.get("MODULE"));
        assertTrue(audit.getString("DIFF").contains("SMS Gateway Provider(TextGateway)"));
        // The save is expected to leave the thread's helpdesk and user ids as the test set them.
        assertEquals(9L, MDHThreadLocal.getHelpdesk());
        assertEquals(10L, MDHThreadLocal.getUserId());

        sms.updateSmsConfigDetails(true, null, null);

        // Still one SmsConfig row after a second save: the settings row is expected to be updated,
        // not added.
        assertEquals(1, DataStore.get("SmsConfig", null).size("SmsConfig"));
        // With no action id the gateway counts as unconfigured, both here with smsMail true and
        // below with smsMail false.
        assertFalse(sms.isSMSGatewayConfigured());
        sms.updateSmsConfigDetails(false, null, null);
        assertFalse(sms.isSMSGatewayConfigured());
    }
}
