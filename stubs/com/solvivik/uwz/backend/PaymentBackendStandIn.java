package com.solvivik.uwz.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the weather site's in-app payment endpoint, on 127.0.0.1. The app reaches it through
 * the JVM's proxy setting (http.proxyHost, http.proxyPort), so the backend hosts in its code stay.
 * It answers 400 when a posted field is missing or empty, else records the purchase and answers the
 * site's page of the product bought as the redirect.
 */
public class PaymentBackendStandIn {

    private static final String[] FIELDS = {"productId", "uniqueId", "token", "package", "store"};

    /** The purchases taken: their form fields and "url", the URL posted to */
    public final BlockingQueue<Map<String, String>> purchases = new LinkedBlockingQueue<>();
    private HttpServer server;

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        boolean complete = "POST".equals(exchange.getRequestMethod());
        for (String field : FIELDS) {
            complete &= !form.getOrDefault(field, "").isEmpty();
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        String answer = "{}";
        if (complete) {
            form.put("url", "http://" + host + exchange.getRequestURI().getPath());
            purchases.add(form);
            answer = "{\"redirect\": \"https://" + host + "/premium/" + form.get("productId") + "\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(complete ? 200 : 400, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
