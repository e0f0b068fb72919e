/*
 * Collects unrelated helpers shared across modules: display names and text trimming, failure
 * history rows for any module, JSON and XML file reading and conversion, file writing, and an
 * outgoing HTTP call built from a map of details. Each method stands alone on the one shared
 * instance, which holds no state. ChangeOldUIUtil and ReleaseUtil both write their failure history
 * through addHistoryEntryForFailure.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** Small helpers shared by the service desk's pages. */
public class CommonUtil {

    private static final CommonUtil INSTANCE = new CommonUtil();

    public static CommonUtil getInstance() {
        return INSTANCE;
    }

    /** The user's name as shown on a page; "-" when there is no such user. */
    public String getDispUserName(Long userId) {
        // A null id skips the lookup, and a lookup that gives null also falls back to "-".
        String name = userId == null ? null : ServiceDeskUtil.getInstance().getUserName(userId);
        return name == null ? "-" : name;
    }

    /** The text cut to maxLength characters, "..." marking a cut. */
    public String trimStrLength(String text, int maxLength) {
        // The cut keeps maxLength characters and then adds three dots, so the result can be
        // maxLength + 3 long. For example, "abcdef" with 4 gives "abcd...", while "abcd" stays as
        // it is. Null text comes back as null, and a negative maxLength makes substring throw.
        return text == null || text.length() <= maxLength ? text : text.substring(0, maxLength) + "...";
    }

    /** Adds a history row (<module>History: <MODULE>ID, ...) of a failed operation on the record, with the thread's user and the time. */
    public void addHistoryEntryForFailure(String module, Long recordId, String operation, String message, String description, String errorType,
            String errorCode, String cause, String field) throws Exception {
        // The table and id column are derived from the module name, so "Release" gives the table
        // ReleaseHistory and the column RELEASEID.
        Row row = new Row(module + "History");
        // Columns and values are paired by position, so a new column needs its value at the same
        // index.
        String[] columns = {module.toUpperCase() + "ID", "OPERATION", "MESSAGE", "DESCRIPTION", "ERRORTYPE", "ERRORCODE", "CAUSE", "FIELD", "OPERATORID", "OPERATIONTIME"};
        Object[] values = {recordId, operation, message, description, errorType, errorCode, cause, field, ServiceDeskUtil.getInstance().getUserId(),
                System.currentTimeMillis()};
        for (int i = 0; i < columns.length; i++) {
            row.set(columns[i], values[i]);
        }
        // The row goes into a fresh data object that is then added, so each call inserts exactly
        // one new history row.
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        dataObject.addRow(row);
        DataAccessUtil.getInstance().add(dataObject);
    }

    /** The JSON object the file holds; an empty one when there is no such file. */
    public JSONObject readJSONFile(String filePath) throws Exception {
        File file = new File(filePath);
        // A missing path or a directory gives an empty object. A file whose text is not a JSON
        // object throws.
        return file.isFile() ? new JSONObject(Files.readString(file.toPath(), StandardCharsets.UTF_8)) : new JSONObject();
    }

    /** Writes the content to the file (UTF-8), making its folder when missing. */
    public void writeFile(String filePath, String content, String folderPath) throws Exception {
        // The folder and any missing parents are made first, and an existing folder is no error.
        // Files.writeString then creates the file or replaces its content.
        new File(folderPath).mkdirs();
        Files.writeString(new File(filePath).toPath(), content, StandardCharsets.UTF_8);
    }

    public Document getXmlDocument(String filePath) throws Exception {
        // Parses the file with a default DocumentBuilderFactory and returns the whole document.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filePath));
    }

    /** The first element of that name in the document (itself included); null when there is none. */
    public Node findElement(Document document, String name) {
        return document.getElementsByTagName(name).item(0);
    }

    /** The element as JSON under its name: attributes and child elements become keys, repeated children an array. */
    public JSONObject convertXmlNodeToJsonObject(Node node) throws Exception {
        StringWriter xml = new StringWriter();
        // The node is first written out as XML text by an identity transformer and then parsed by
        // org.json's XML converter. The result is therefore keyed by the element's own tag name.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(xml));
        return XML.toJSONObject(xml.toString());
    }

    /**
     * Runs the HTTP call the details describe: "url", "method" (default GET, POST with data), "headers"
     * (name to value) and "data" (the body); returns the response body.
     */
    public Object getResponseObject(HashMap<String, Object> details) throws Exception {
        Object data = details.get("data");
        // An explicit "method" wins even when data is present, so PUT with data sends PUT with the
        // body. The body is the data's toString.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(String.valueOf(details.get("url"))))
                .method(String.valueOf(details.getOrDefault("method", data == null ? "GET" : "POST")),
                        data == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(data.toString()));
        ((Map<?, ?>) details.getOrDefault("headers", Map.of())).forEach((name, value) -> request.header(String.valueOf(name), String.valueOf(value)));
        // A new HttpClient is made for each call and the body is read as a string. The status code
        // is not read, so the body of any response is returned.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
