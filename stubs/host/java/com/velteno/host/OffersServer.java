/*
 * Stand-in for the offers server and its conversion tracker, which cannot be had here: a JDK HTTP
 * server on 127.0.0.1, on a free port, that serves
 *  - GET /offers/offersfeed: the feed in offers/offersfeed.json beside this class (its "$SERVER"
 *    becomes this server's base URL), recording the x-crystal-* headers of each request;
 *  - GET /offers/images/NAME.png: the offers' placeholder images from the same folder;
 *  - GET /conversionTracker/storeEvent?trackingId=&sourceBundleId=&targetBundleId=: records the
 *    click (the store page of the target was opened from the source) and answers a click id;
 *  - GET /conversionTracker/startEvent?trackingId=&targetBundleId=: answers
 *    {"sourceBundleId": ...} when a click of the same tracking id and target is recorded, else 404.
 * Start it with OffersServer.start() and point liboffers at it with
 * System.setProperty(Config.OFFERS_SERVER_PROPERTY, server.getBaseUrl()); stop() ends it.
 */
package com.velteno.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class OffersServer {

    private final HttpServer server;
    private final String baseUrl;
    /** The x-crystal-* headers (lower-case names) of each feed request, in order */
    public final List<Map<String, String>> feedRequests = new CopyOnWriteArrayList<>();
    /** The path of each image request, in order */
    public final List<String> imageRequests = new CopyOnWriteArrayList<>();
    /** Each conversion request as "path?query -> status", in order */
    public final List<String> conversionRequests = new CopyOnWriteArrayList<>();
    /** Recorded clicks: "trackingId targetBundleId" -> sourceBundleId */
    private final Map<String, String> clicks = new ConcurrentHashMap<>();
    private final AtomicInteger clickCount = new AtomicInteger();
    private final AtomicInteger feedFailures = new AtomicInteger();

    private OffersServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/offers/offersfeed", this::feed);
        server.createContext("/offers/images/", this::image);
        server.createContext("/conversionTracker/", this::conversion);
    }

    public static OffersServer start() throws IOException {
        OffersServer offersServer = new OffersServer();
        offersServer.server.start();
        return offersServer;
    }

    /** e.g. http://127.0.0.1:40123 (no trailing slash) */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** The next count feed requests fail with HTTP 500 (a server in trouble) */
    public void failFeedRequests(int count) {
        feedFailures.set(count);
    }

    public void stop() {
        server.stop(0);
    }

    private void feed(HttpExchange exchange) throws IOException {
        Map<String, String> headers = new TreeMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> {
            if (name.toLowerCase().startsWith("x-crystal-")) headers.put(name.toLowerCase(), values.get(0));
        });
        feedRequests.add(headers);
        if (feedFailures.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            send(exchange, 500, "text/plain", "offers server failure".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String feed = new String(data("offersfeed.json"), StandardCharsets.UTF_8).replace("$SERVER", baseUrl);
        send(exchange, 200, "application/json; charset=UTF-8", feed.getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        imageRequests.add(path);
        String name = path.substring("/offers/images/".length());
        byte[] png = name.matches("[A-Za-z0-9_-]+\\.png") ? data(name) : null;
        if (png == null) {
            send(exchange, 404, null, null);
        } else {
            send(exchange, 200, "image/png", png);
        }
    }

    private void conversion(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String trackingId = query.get("trackingId");
        String target = query.get("targetBundleId");
        int status;
        String type = null;
        String body = null;
        if (trackingId == null || target == null) {
            status = 400;
        } else if (path.equals("/conversionTracker/storeEvent") && query.get("sourceBundleId") != null) {
            clicks.put(trackingId + " " + target, query.get("sourceBundleId"));
            status = 200;
            type = "text/plain; charset=UTF-8";
            body = "click-" + clickCount.incrementAndGet();
        } else if (path.equals("/conversionTracker/startEvent")) {
            String source = clicks.get(trackingId + " " + target);
            status = source != null ? 200 : 404;
            type = "application/json; charset=UTF-8";
            body = source != null ? "{\"sourceBundleId\":\"" + source.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}" : null;
        } else {
            status = 404;
        }
        conversionRequests.add(path + "?" + exchange.getRequestURI().getRawQuery() + " -> " + status);
        send(exchange, status, type, body != null ? body.getBytes(StandardCharsets.UTF_8) : null);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery == null) return result;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static byte[] data(String name) throws IOException {
        try (InputStream in = OffersServer.class.getResourceAsStream("offers/" + name)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body != null ? body.length : -1);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
