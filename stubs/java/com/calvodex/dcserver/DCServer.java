/* Stand-in for the UEM/DC server that the UEM settings page talks to: a small HTTP server (its own main: port, state file) answering the server's API from a JSON state file. */
package com.calvodex.dcserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The state file: {"build_number": n, "api_key": key, "domains": [...], "users": [{"name", "password",
 * "domain" (absent: local), "admin": bool, "otp" (absent: no second factor)}], "computers":
 * [{"resource_id", "fqdn_name"}], "software": [{"software_id", "software_name"}], "scripts": [{"script_id",
 * "script_name"}]}. It is read at each request; what the service desk sends to DCRequestServlet is
 * written back under the action's name. API paths (/api/VERSION/...) other than Discover and the sign-in
 * ones want the header Authorization: the API key or a token handed out at sign-in.
 */
public class DCServer implements HttpHandler {

    private final Path stateFile;
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Map<String, JSONObject> otpPending = new HashMap<>();

    public DCServer(Path stateFile) {
        this.stateFile = stateFile;
    }

    /** Arguments: port, state file (default dc-state.json). */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "dc-state.json"));
    }

    /** Starts the server on 127.0.0.1 at the port (0: a free one). */
    public static HttpServer start(int port, Path stateFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new DCServer(stateFile));
        server.start();
        return server;
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String api = path.replaceFirst("^/api/[^/]+/", "");
        int code = 200;
        String reply;
        try {
            JSONObject state = new JSONObject(Files.readString(stateFile));
            boolean keyValid = auth != null && auth.equals(state.optString("api_key", null));
            if (path.equals("/DCRequestServlet")) {
                boolean accepted = state.optString("api_key", "").equals(query.get("apiKey"));
                if (accepted) {
                    JSONObject record = new JSONObject(query);
                    if (!body.isEmpty()) {
                        record.put("data", new JSONObject(body));
                    }
                    Files.writeString(stateFile, state.put(query.get("action"), record).toString(2));
                }
                reply = "<Response><ServerStatus status=\"" + (accepted ? "success" : "failure") + "\"/></Response>";
            } else if (api.equals("desktop/Discover")) {
                reply = success("discover", new JSONObject().put("login_data", new JSONObject().put("domain_list", state.optJSONArray("domains", new JSONArray())))
                        .put("server_data", new JSONObject().put("build_no", state.get("build_number"))));
            } else if (api.equals("desktop/Authentication")) {
                JSONObject login = new JSONObject(body);
                JSONObject user = findUser(state, login.optString("username"), login.optString("password"), query.getOrDefault("domainName", "Local Authentication"));
                reply = user == null ? error("10001", "Invalid user name or password") : user.has("otp") ? askOtp(user) : signIn(state, user);
            } else if (api.equals("desktop/Authentication/OTPValidate")) {
                JSONObject user = otpPending.get(query.get("uid"));
                boolean otpValid = user != null && user.getString("otp").equals(new JSONObject(body).optString("otp"));
                reply = otpValid ? signIn(state, otpPending.remove(query.get("uid"))) : error("10003", "Invalid OTP");
            } else if (api.equals("desktop/validateapikey") ? !keyValid : !keyValid && !tokens.containsKey(auth)) {
                code = 401;
                reply = error("10002", "Invalid API key or token");
            } else if (api.equals("desktop/validateapikey")) {
                reply = success("validateapikey", new JSONObject().put("valid", true));
            } else if (api.equals("desktop/serverinfo")) {
                reply = success("serverinfo", new JSONObject().put("build_number", state.get("build_number")));
            } else if (api.equals("som/computers")) {
                String search = query.getOrDefault("searchcomputerfilter", "").toLowerCase();
                JSONArray computers = new JSONArray();
                for (Object computer : state.optJSONArray("computers", new JSONArray())) {
                    if (((JSONObject) computer).getString("fqdn_name").toLowerCase().contains(search)) {
                        computers.put(computer);
                    }
                }
                reply = success("computers", computers);
            } else if (api.equals("inventory/software") || api.equals("desktop/scripts")) {
                String list = api.equals("desktop/scripts") ? "scripts" : "software";
                reply = success(list, state.optJSONArray(list, new JSONArray()));
            } else {
                code = 404;
                reply = error("10004", "Unknown path " + path);
            }
        } catch (Exception e) {
            code = 500;
            reply = error("10000", String.valueOf(e.getMessage()));
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.startsWith("<") ? "text/xml" : "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject findUser(JSONObject state, String name, String password, String domain) {
        for (Object each : state.optJSONArray("users", new JSONArray())) {
            JSONObject user = (JSONObject) each;
            if (user.optString("name").equals(name) && user.optString("password").equals(password)
                    && user.optString("domain", "Local Authentication").equalsIgnoreCase(domain)) {
                return user;
            }
        }
        return null;
    }

    private String askOtp(JSONObject user) {
        String uid = UUID.randomUUID().toString();
        otpPending.put(uid, user);
        return success("authentication", new JSONObject().put("auth_data", new JSONObject())
                .put("two_factor_data", new JSONObject().put("is_TwoFactor_Enabled", true).put("unique_userID", uid).put("message", "Enter the OTP sent to " + user.getString("name"))));
    }

    /** A token for the user and, for an administrator, the API key for the service desk. */
    private String signIn(JSONObject state, JSONObject user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        JSONObject sdpKey = user.optBoolean("admin") ? new JSONObject().put("sdpResult", "success").put("sdpAPIKey", state.getString("api_key"))
                : new JSONObject().put("sdpResult", "failure");
        return success("authentication", new JSONObject().put("auth_data", new JSONObject().put("auth_token", token))
                .put("two_factor_data", new JSONObject().put("is_TwoFactor_Enabled", false)).put("sdpAPIKey", sdpKey));
    }

    private static String success(String name, Object value) {
        return new JSONObject().put("status", "success").put("message_response", new JSONObject().put(name, value)).toString();
    }

    private static String error(String errorCode, String description) {
        return new JSONObject().put("status", "error").put("error_code", errorCode).put("error_description", description).toString();
    }
}
