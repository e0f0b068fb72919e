/*
 * Links the service desk to the configured endpoint management server. getDCApiKey reads the key
 * from the integration configuration, createSDPURLConnection opens a connection to a path on the
 * server that DCUtil names, and sendToDC posts JSON over it and parses the XML reply with
 * createDocument; mail settings and site synchronization both go through sendToDC.
 * handleKeystoreFile stands apart: it learns the certificate that a host presents and adds it to a
 * keystore file such as DC_KEYSTORE_PATH.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.utils.DCUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The service desk's side of the UEM/DC server link: its API key, its build, its certificate and what is synchronized to it. */
public class DCCommonUtil {

    private static final DCCommonUtil INSTANCE = new DCCommonUtil();

    /** The keystore holding the certificates of the UEM servers taken over https. */
    public static final String DC_KEYSTORE_PATH = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "conf" + File.separator + "dckeystore";
    public static final String DC_KEYSTORE_PASSPHRASE = "changeit";

    public static DCCommonUtil getInstance() {
        return INSTANCE;
    }

    /** The API key stored with the server settings; null when none is configured. */
    public String getDCApiKey() throws Exception {
        // optString with a null default gives null when apiKey is absent, and a missing
        // configuration also gives null, so callers must expect no key.
        JSONObject config = IntegrationUtil.getInstance().getIntegrationServiceConfiguration(DCBundlingUtil.SERVICE_NAME);
        return config == null ? null : config.optString("apiKey", null);
    }

    /** Whether the configured server's build is at least the compatible build. */
    public boolean checkDCBuildCompatability() throws Exception {
        // getJSONObject and getInt throw when serverinfo or build_number is missing, so a
        // malformed reply ends in an exception rather than false.
        int build = DCUtil.callConfiguredDC(DCBundlingUtil.BUILD_PATH).getJSONObject("serverinfo").getInt("build_number");
        // Example: build 11200 against a compatible build of 11100 gives true, and equal builds
        // count as compatible too.
        return build >= UEMMetaDataUtil.getCompatibleBuildNumber();
    }

    /** A connection to the path (a servlet and its query) of the configured server, authorized with the API key. */
    public URLConnection createSDPURLConnection(String path, String contentType, boolean doInput, boolean doOutput, boolean noCache, String apiKey) throws Exception {
        String serverUrl = DCUtil.getDCServerUrl();
        // The check comes first because the URL below is built by concatenation and would
        // otherwise start with the text null.
        if (serverUrl == null) {
            throw new Exception("No UEM server is configured");
        }
        // openConnection does not contact the server yet; the request goes out when the caller
        // first uses a stream, so the properties set below still apply.
        URLConnection connection = new URL(serverUrl + "/" + path).openConnection();
        connection.setDoInput(doInput);
        connection.setDoOutput(doOutput);
        // noCache true turns caching off, hence the negation.
        connection.setUseCaches(!noCache);
        connection.setRequestProperty("Content-Type", contentType);
        connection.setRequestProperty("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        // The key goes out as the whole Authorization value, with no scheme prefix; a null key
        // leaves the header out.
        if (apiKey != null) {
            connection.setRequestProperty("Authorization", apiKey);
        }
        return connection;
    }

    /**
     * Parses the whole stream as XML, and the try-with-resources closes the stream even when
     * parsing fails, so the caller must not read from it again.
     */
    public Document createDocument(InputStream in) throws Exception {
        try (InputStream input = in) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
        }
    }

    /** Stores the certificate that the server at host:port presents in the keystore, under the alias. */
    public void handleKeystoreFile(String host, int port, String keystorePath, String passphrase, String alias) throws Exception {
        // A one-slot array lets the anonymous trust manager pass the presented chain back out of
        // the handshake.
        X509Certificate[][] chain = new X509Certificate[1][];
        SSLContext context = SSLContext.getInstance("TLS");
        // This trust manager records whatever chain the server presents and raises no error, so
        // the handshake succeeds and the host's certificate becomes known.
        context.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] certs, String authType) {
                chain[0] = certs;
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        // The socket closes right after the handshake, and no application data is exchanged.
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port)) {
            socket.startHandshake();
        }
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        File file = new File(keystorePath);
        // An existing keystore is loaded with the passphrase, so a wrong passphrase makes load
        // throw and nothing is written; with no file, an empty store is started and its folder
        // created.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, passphrase.toCharArray());
            }
        } else {
            store.load(null, null);
            file.getParentFile().mkdirs();
        }
        // Only the first certificate of the chain, the host's own, is stored, and it replaces any
        // certificate entry already under the alias.
        store.setCertificateEntry(alias, chain[0][0]);
        // The whole store is written back to the file, protected by the same passphrase.
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, passphrase.toCharArray());
        }
    }

    /** Sends the mail server settings (GlobalConfig category MailServer) to the configured server. */
    public boolean updateMailServerSettings(HttpServletRequest request) throws Exception {
        JSONObject settings = new JSONObject();
        // Each MailServer row becomes one JSON key, PARAMETER to PARAMVALUE; if a parameter
        // repeats, the last row read wins.
        Iterator<Row> rows = DataAccessUtil.getInstance().get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "MailServer", QueryConstants.EQUAL)).getRows("GlobalConfig");
        while (rows.hasNext()) {
            Row row = rows.next();
            settings.put(row.getString("PARAMETER"), row.get("PARAMVALUE"));
        }
        return sendToDC("updateMailSettings", settings);
    }

    /** Sends every site (id to name) to the configured server. */
    public boolean syncronizeAllSitestoDC(HttpServletRequest request) throws Exception {
        // JSONObject turns each map key into its string form, so site ids arrive at the server as
        // strings.
        return sendToDC("addSites", new JSONObject(HdServiceDeskUtil.getInstance().getAllSite()));
    }

    /** Posts the data to the server's DCRequestServlet action; whether the server's ServerStatus is success. */
    private boolean sendToDC(String action, JSONObject data) throws Exception {
        // The key is sent twice: in the query string, where String.valueOf turns a missing key
        // into the text null, and as the Authorization header, which is left out when the key is
        // null.
        String apiKey = getDCApiKey();
        URLConnection connection = createSDPURLConnection("DCRequestServlet?action=" + action + "&apiKey=" + URLEncoder.encode(String.valueOf(apiKey), "UTF-8"), "application/json", true, true, true, apiKey);
        // Writing the body sends the request, and the stream is closed before the reply is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(data.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Only the first ServerStatus element counts; a reply without one gives false rather than
        // an exception.
        Element status = (Element) createDocument(connection.getInputStream()).getDocumentElement().getElementsByTagName("ServerStatus").item(0);
        return status != null && "success".equals(status.getAttribute("status"));
    }
}
