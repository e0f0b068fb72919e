/*
 * Deletes a custom module through the v3 delete API and checks that the module listener removes
 * that module's admin audit rows and nothing else. Two modules each have audit history; after
 * module 301 goes, only cm_vendors audit rows and module 302 remain.
 */
package com.calvodex.sdpod.v3api.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DataStore;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CustomModuleListenerTest {

    @Test
    void deletingACustomModulePurgesOnlyItsAuditHistory() throws Exception {
        DataStore.reset();
        // cm_laptops has two audit rows, an add and an edit, so both must go for the first
        // assertion to hold.
        DataStore.load(new JSONObject("{CustomModuleDefinition: [{ENTITY_ID: 301, NAME: 'cm_laptops'}, {ENTITY_ID: 302, NAME: 'cm_vendors'}],"
                + " AdminAuditHistory: [{MODULE: 'cm_laptops', OPERATION: 'add'}, {MODULE: 'cm_vendors', OPERATION: 'add'},"
                + " {MODULE: 'cm_laptops', OPERATION: 'edit'}]}"));

        // Only module 301, cm_laptops, is deleted.
        APIRequest request = SDPAPIUtil.invokeDeleteAPI("custom_module", 301L, null, 2L, false, false, false, null);

        assertEquals(MessageType.SUCCESS, request.er.getFinalStatus());
        assertEquals(List.of("cm_vendors"), values(DataStore.get("AdminAuditHistory", null), "AdminAuditHistory", "MODULE"));
        assertEquals(List.of(302L), values(DataStore.get("CustomModuleDefinition", null), "CustomModuleDefinition", "ENTITY_ID"));
    }

    /**
     * Collects every value of one column in iteration order, so the comparison with a list checks
     * both count and order.
     */
    private static List<Object> values(DataObject data, String table, String column) {
        List<Object> values = new ArrayList<>();
        data.get(table, column).forEachRemaining(values::add);
        return values;
    }
}
