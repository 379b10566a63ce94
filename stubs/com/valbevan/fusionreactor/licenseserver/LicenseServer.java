// Stands in for the license server: the JDK's HTTP server on 127.0.0.1, serving http://127.0.0.1:PORT/licensing-api/.
// It always refuses: the license request gets 401 and a plain-text body naming the refused key; marking a
// notification read (PATCH notifications/{id}/read) gets 401 and JSON {"id", "error"}. It makes no key.
package com.valbevan.fusionreactor.licenseserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenseServer {
    private static final Pattern MARK_READ = Pattern.compile("/licensing-api/notifications/([^/]+)/read");

    /** Usage: LicenseServer PORT (0 picks a free one). */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("License server stand-in: http://127.0.0.1:" + server.getAddress().getPort() + "/licensing-api/ (it refuses every key)");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/licensing-api/", LicenseServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String refused = "License key " + licenseKey(exchange) + " refused: this license server accepts no key";
        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"licensing\"");
        Matcher markRead = MARK_READ.matcher(path);
        if (method.equals("POST") && path.equals("/licensing-api/")) {
            reply(exchange, 401, "text/plain", refused);
        } else if (method.equals("PATCH") && markRead.matches()) {
            Map<String, String> body = new LinkedHashMap<>();
            body.put("id", markRead.group(1));
            body.put("error", refused);
            reply(exchange, 401, "application/json", new ObjectMapper().writeValueAsString(body));
        } else {
            reply(exchange, 404, "text/plain", "Not found: " + method + " " + path);
        }
    }

    /** The password of the request's Basic credentials, which the plug-in sends as the license key. */
    private static String licenseKey(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return "(none given)";
        }
        String credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        return credentials.substring(credentials.indexOf(':') + 1);
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
