/*
 * Each request under users/ is routed by its last path segment, and the id is taken from the
 * segment before a trailing location. An unknown id gets 404, and any other method and path
 * pairing gets 405. putUser adds users keyed by their id field, user reads them back, and stop
 * shuts the server down at once.
 */
package com.mingle.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's API server, which this machine lacks: it listens where the app's
 * tw_api_base_url setting points and keeps users by id as JSON. PUT users/{id}/location applies
 * the saved location (country code and display name); PATCH users/{id} applies the fields sent
 * (the looking-for countries) and answers the user as JSON.
 */
public class ApiServerStandIn {

    private final HttpServer server;
    private final Map<Integer, JsonObject> users = new ConcurrentHashMap<>();

    public ApiServerStandIn(String baseUrl) throws IOException {
        URI uri = URI.create(baseUrl);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath() + "users/", this::handle);
        server.start();
    }

    public void putUser(String json) {
        JsonObject user = JsonParser.parseString(json).getAsJsonObject();
        users.put(user.get("id").getAsInt(), user);
    }

    public JsonObject user(int id) {
        return users.get(id);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        boolean location = "location".equals(path[path.length - 1]);
        JsonObject user = users.get(Integer.parseInt(path[path.length - (location ? 2 : 1)]));
        JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        if (user == null) {
            exchange.sendResponseHeaders(404, -1);
        } else if (location && "PUT".equals(exchange.getRequestMethod())) {
            user.add("country_code", body.get("country_code"));
            user.add("location", body.get("display_name"));
            exchange.sendResponseHeaders(204, -1);
        } else if (!location && "PATCH".equals(exchange.getRequestMethod())) {
            body.entrySet().forEach(field -> user.add(field.getKey(), field.getValue()));
            byte[] answer = user.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } else {
            exchange.sendResponseHeaders(405, -1);
        }
        exchange.close();
    }
}
