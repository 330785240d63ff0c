// Stand-in for the game's API server: a JDK HTTP server on a free loopback port that registers
// devices (kept in memory) and serves the quiz and feud terms of stubs/resources/api.
package com.telmevan.telmevan.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telmevan.telmevan.model.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    private final Map<Integer, String> mDevices = new ConcurrentHashMap<>();
    private HttpServer mServer;

    /** Starts the server and returns its base URL, "http://127.0.0.1:PORT/api". */
    public String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/api/v1/devices", exchange -> handle(exchange, this::device));
        mServer.createContext("/api/v1/quiz/terms", exchange -> handle(exchange, this::quizTerms));
        mServer.createContext("/api/v1/feud/terms", exchange -> handle(exchange, this::feudTerms));
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api";
    }

    public void stop() {
        mServer.stop(0);
    }

    private interface Endpoint {
        // Returns the response's data object; a known device is checked by the endpoint.
        JSONObject answer(HttpExchange exchange) throws IOException, JSONException, DeviceNotFound;
    }

    private static class DeviceNotFound extends Exception {
    }

    private void handle(HttpExchange exchange, Endpoint endpoint) throws IOException {
        int status = 200;
        JSONObject data;
        try {
            try {
                data = endpoint.answer(exchange);
            } catch (DeviceNotFound e) {
                status = 404;
                data = new JSONObject().put("userMessage", "Device not found.");
            }
            byte[] body = new JSONObject().put("data", data).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    private JSONObject device(HttpExchange exchange) throws IOException, JSONException, DeviceNotFound {
        JSONObject request = new JSONObject(read(exchange.getRequestBody()));
        String deviceId = request.optString("deviceId");
        String token = request.optString("token");
        if (deviceId.isEmpty() && token.isEmpty()) {
            token = UUID.randomUUID().toString().replace("-", "");
            synchronized (mDevices) {
                deviceId = String.valueOf(mDevices.size() + 1);
                mDevices.put(Integer.valueOf(deviceId), token);
            }
        } else {
            checkDevice(deviceId, token);
        }
        return new JSONObject().put("deviceId", Integer.parseInt(deviceId)).put("token", token);
    }

    private JSONObject quizTerms(HttpExchange exchange) throws IOException, JSONException, DeviceNotFound {
        Map<String, String> query = query(exchange);
        checkDevice(query.get("deviceId"), query.get("token"));
        return terms("/api/quiz_terms.json", -1, count(query, Constants.TERM_COUNT));
    }

    private JSONObject feudTerms(HttpExchange exchange) throws IOException, JSONException, DeviceNotFound {
        Map<String, String> query = query(exchange);
        checkDevice(query.get("deviceId"), query.get("token"));
        int categoryId = query.containsKey("categoryId") ? Integer.parseInt(query.get("categoryId")) : -1;
        return terms("/api/feud_terms.json", categoryId, count(query, Constants.MAX_FEUD_ROUNDS));
    }

    private void checkDevice(String deviceId, String token) throws DeviceNotFound {
        try {
            if (token != null && token.equals(mDevices.get(Integer.valueOf(deviceId)))) return;
        } catch (NumberFormatException e) {
            // An id that is no number is no known device.
        }
        throw new DeviceNotFound();
    }

    // The first count terms of the data file, only those of the category unless it is -1.
    private JSONObject terms(String resource, int categoryId, int count) throws IOException, JSONException {
        JSONArray all = new JSONObject(read(ApiServer.class.getResourceAsStream(resource))).getJSONArray("terms");
        JSONArray terms = new JSONArray();
        for (int i = 0; i < all.length() && terms.length() < count; i++) {
            JSONObject term = all.getJSONObject(i);
            if (categoryId == -1 || term.getInt("categoryId") == categoryId) {
                terms.put(term);
            }
        }
        return new JSONObject().put("terms", terms);
    }

    private static int count(Map<String, String> query, int defaultCount) {
        return query.containsKey("count") ? Integer.parseInt(query.get("count")) : defaultCount;
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
