/*
 * Keeps per-service integration settings as JSON text in IntegrationService rows, found by name
 * through getService. It also encrypts secrets with AES-GCM under one key kept in GlobalConfig and
 * created on first use. Every encrypt or decrypt goes through cipher, which reads the key each
 * time. An encrypted string carries its own IV, so decryption needs only that string and the same
 * key.
 */
package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * The integration services (IntegrationService: SERVICEID, SERVICENAME, CONFIGURATION), each holding
 * its configuration as a JSON text.
 */
public class IntegrationUtil {

    private static final IntegrationUtil INSTANCE = new IntegrationUtil();

    public static IntegrationUtil getInstance() {
        return INSTANCE;
    }

    /** The service an action belongs to (IntegrationServiceAction: ACTIONID, SERVICEID, NAME); null for an unknown action. */
    public Long getServiceID(Long actionId) throws Exception {
        Row row = DataAccessUtil.getInstance().getRow("IntegrationServiceAction", "ACTIONID", actionId);
        return row == null ? null : row.getLong("SERVICEID");
    }

    /** The SERVICENAME of the service; null for an unknown service. */
    public String getIntegrationServiceName(Long serviceId) throws Exception {
        Row row = DataAccessUtil.getInstance().getRow("IntegrationService", "SERVICEID", serviceId);
        return row == null ? null : row.getString("SERVICENAME");
    }

    private DataObject getService(String serviceName) throws Exception {
        // The trailing false makes the name match case-insensitive.
        return DataAccessUtil.getInstance().get("IntegrationService",
                new Criteria(Column.getColumn("IntegrationService", "SERVICENAME"), serviceName, QueryConstants.EQUAL, false));
    }

    /** The service's configuration; null when the service is not configured (no row or an empty configuration). */
    public JSONObject getIntegrationServiceConfiguration(String serviceName) throws Exception {
        Row row = getService(serviceName).getFirstRow("IntegrationService");
        String config = row == null ? null : row.getString("CONFIGURATION");
        JSONObject configObj = config == null ? null : new JSONObject(config);
        // An empty object counts as unconfigured: stored text {} returns null just like a missing
        // row. Text that is not JSON makes the constructor throw.
        return configObj == null || configObj.isEmpty() ? null : configObj;
    }

    /** Stores the configuration of the service, adding the service when it has no row yet. */
    public void updateIntegrationServiceConfiguration(JSONObject configObj, String serviceName) throws Exception {
        // Reusing the fetched DataObject lets one update either change the found row or insert the
        // new one. The whole CONFIGURATION text is replaced, so callers pass the complete object.
        DataObject service = getService(serviceName);
        Row row = service.getFirstRow("IntegrationService");
        if (row == null) {
            row = new Row("IntegrationService");
            row.set("SERVICENAME", serviceName);
            service.addRow(row);
        }
        row.set("CONFIGURATION", configObj.toString());
        DataAccessUtil.getInstance().update(service);
    }

    /**
     * One SecureRandom serves both the key bytes and every IV.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The AES key of the integrations' secrets: GlobalConfig EncryptionKey of Integration (Base64), made at first use. */
    private static synchronized SecretKeySpec getKey() throws Exception {
        // Synchronized so that concurrent first calls in one JVM cannot each create and store a
        // different key. Sixteen random bytes make an AES-128 key. Values encrypted under one key
        // cannot be decrypted once the stored EncryptionKey changes.
        String key = GlobalConfigUtil.getInstance().getGlobalConfigValue("EncryptionKey", "Integration");
        if (key == null) {
            byte[] bytes = new byte[16];
            RANDOM.nextBytes(bytes);
            Row row = new Row("GlobalConfig");
            row.set("CATEGORY", "Integration");
            row.set("PARAMETER", "EncryptionKey");
            row.set("PARAMVALUE", key = Base64.getEncoder().encodeToString(bytes));
            DataObject config = new DataObject();
            config.addRow(row);
            DataAccessUtil.getInstance().add(config);
        }
        return new SecretKeySpec(Base64.getDecoder().decode(key), "AES");
    }

    private static Cipher cipher(int mode, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses a 128-bit authentication tag and the first 12 bytes of iv as the nonce. Decryption
        // passes the whole stored array, whose first 12 bytes are the IV.
        cipher.init(mode, getKey(), new GCMParameterSpec(128, iv, 0, 12));
        return cipher;
    }

    /** The value encrypted with AES-GCM: Base64 of a random 12-byte IV and the cipher text. */
    public String getEncryptedValue(String value) throws Exception {
        byte[] iv = new byte[12];
        // A fresh IV is drawn per call because GCM must not reuse one under the same key. The same
        // value therefore encrypts differently each time.
        RANDOM.nextBytes(iv);
        byte[] text = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
        // The layout is the IV, then the cipher text with its 16-byte tag. A 5-byte value gives 12
        // + 5 + 16 = 33 bytes, which is 44 Base64 characters.
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + text.length).put(iv).put(text).array());
    }

    public String getDecryptedValue(String value) throws Exception {
        byte[] data = Base64.getDecoder().decode(value);
        // Skips the 12 IV bytes and decrypts the rest. doFinal checks the tag and throws when the
        // text was altered or the key differs.
        return new String(cipher(Cipher.DECRYPT_MODE, data).doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }
}
