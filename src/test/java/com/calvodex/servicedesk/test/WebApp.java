/*
 * Runs the real webapp in an embedded Jetty server bound to loopback for one test class, and
 * offers GET and url-encoded POST helpers that return the body as a string. beforeAll must run
 * before post or get because it sets base, and afterAll stops the server. Each request signs in by
 * adding the login as a header.
 */
package com.calvodex.servicedesk.test;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/** The webapp (src/main/webapp, its web.xml, JSPs) in Jetty on 127.0.0.1, free port; calls sign in by X-SD-Login. It shares the test's DataStore. */
public final class WebApp implements BeforeAllCallback, AfterAllCallback {

    /**
     * One client is shared by every instance and class; java.net.http clients are meant to be
     * reused.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Both fields stay null until beforeAll, so calling post or get before it throws.
     */
    private Server server;
    private String base;

    /** Registered (@RegisterExtension), it starts before a class's tests and stops after them. */
    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        // Adds annotation scanning before jetty-web.xml processing, so annotated servlets and
        // listeners in the webapp are registered along with web.xml.
        Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                "org.eclipse.jetty.annotations.AnnotationConfiguration");
        WebAppContext webAppContext = new WebAppContext("src/main/webapp", "/");
        // Classes on the test classpath load before the webapp's own, which is how the webapp uses
        // the same DataStore class, and so the same data, as the test.
        webAppContext.setParentLoaderPriority(true);
        // Limits container jar scanning to apache-jsp jars, which the JSP pages need.
        webAppContext.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$");
        server.setHandler(webAppContext);
        server.start();
        // Read only after start, since the connector has its real port only then.
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @Override
    public void afterAll(ExtensionContext context) throws Exception {
        server.stop();
    }

    /** POSTs the form (url-encoded) to the path as the login. */
    public HttpResponse<String> post(String login, String path, Map<String, String> form) throws Exception {
        // Encodes each key and value as UTF-8 and joins them with "&", in the map's iteration
        // order. A null key or value throws NullPointerException.
        String body = form.entrySet().stream().map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
        return send(login, path, HttpRequest.BodyPublishers.ofString(body), "POST");
    }

    public HttpResponse<String> get(String login, String path) throws Exception {
        return send(login, path, HttpRequest.BodyPublishers.noBody(), "GET");
    }

    private HttpResponse<String> send(String login, String path, HttpRequest.BodyPublisher body, String method) throws Exception {
        // The form content type is sent on GET too. The servlet side ignores it when there is no
        // body.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).method(method, body)
                .header("Content-Type", "application/x-www-form-urlencoded");
        // A null login sends no header, so the request arrives signed out.
        if (login != null) {
            request.header("X-SD-Login", login);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
