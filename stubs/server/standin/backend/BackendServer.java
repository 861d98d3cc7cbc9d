/*
 * Stand-in for the app's own backend (the paths under api/...), which can't be had here: a small
 * HTTP server on 127.0.0.1 that keeps its state in memory. The launcher (and tests that need it) start it and
 * point the app's base URL setting (api.BaseUrlProvider) at it. Each feature's routes class adds the
 * paths that its jobs call with {@link #route} (exact) or {@link #routePrefix} (a path with ids in it);
 * a path it does not know answers 404 in the app's envelope. {@link Accounts} holds the users and
 * their tokens that every feature shares.
 */
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BackendServer implements AutoCloseable {

    /** One path's work: the request in, the envelope's data out. */
    public interface Route {
        JsonElement handle(Request request) throws ApiException;
    }

    /** A request as the app sent it: method, path, query, headers and body. */
    public static final class Request {
        public final String method;
        public final String path;
        public final byte[] raw;
        private final HttpExchange exchange;
        private final Map<String, String> params = new java.util.LinkedHashMap<>();
        private JsonObject json;

        Request(HttpExchange exchange, byte[] raw) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.raw = raw;
            parse(exchange.getRequestURI().getRawQuery());
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(raw, StandardCharsets.UTF_8));
            }
        }

        private void parse(String encoded) {
            if (encoded == null || encoded.isEmpty()) return;
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(java.net.URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The body as a JSON object (empty when the body is none or not JSON). */
        public JsonObject json() {
            if (json == null) {
                String text = new String(raw, StandardCharsets.UTF_8).trim();
                json = text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
            }
            return json;
        }

        /** A parameter of the query or form, else a member of the JSON body; null when absent. */
        public String param(String name) {
            if (params.containsKey(name)) return params.get(name);
            JsonElement value = json().get(name);
            return value == null || value.isJsonNull() ? null
                    : value.isJsonPrimitive() ? value.getAsString() : value.toString();
        }

        /** The part of the path after [prefix], e.g. an id. */
        public String rest(String prefix) {
            return path.substring(prefix.length());
        }
    }

    /** A refusal the app sees as the envelope's code and msg. */
    public static final class ApiException extends Exception {
        final int code;
        final String errorCode;
        final JsonElement data;

        public ApiException(int code, String message) {
            this(code, null, message, null);
        }

        /** A refusal with the server's error code (e.g. "DEVICE_LIMIT_EXCEEDED") and data that go with it. */
        public ApiException(int code, String errorCode, String message, JsonElement data) {
            super(message);
            this.code = code;
            this.errorCode = errorCode;
            this.data = data;
        }
    }

    private final HttpServer server;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<String, Route> prefixRoutes = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();
    public final Accounts accounts = new Accounts();

    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
        AccountRoutes.install(this);
        AudioRoutes.install(this);
        SleepRoutes.install(this);
        ReferralRoutes.install(this);
        MembershipRoutes.install(this);
        AppConfigRoutes.install(this);
        FeedbackRoutes.install(this);
        // user's own audio
        UserAudioRoutes.install(this);
        ProfileRoutes.install(this);
        MixSquareRoutes.install(this);
    }

    /** The base URL to hand to the app, e.g. http://127.0.0.1:41234 */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** A route for every path that starts with [prefix] (the longest prefix wins). */
    /** The route of [path] as installed so far (null when none): a later route may hand requests on to it. */
    public Route routeOf(String path) {
        return routes.get(path);
    }

    public void routePrefix(String prefix, Route route) {
        prefixRoutes.put(prefix, route);
    }

    /** A file that is no API answer (a page, an image): [body] gives its bytes on each GET. */
    public void file(String path, String contentType, java.util.function.Supplier<byte[]> body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.get();
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private Route find(String path) {
        Route route = routes.get(path);
        String best = null;
        if (route == null) {
            for (String prefix : prefixRoutes.keySet()) {
                if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) best = prefix;
            }
        }
        return route != null ? route : best == null ? null : prefixRoutes.get(best);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject envelope = new JsonObject();
        int status = 200;
        Route route = find(path);
        if (route == null) {
            status = 404;
            envelope.addProperty("code", 404);
            envelope.addProperty("msg", "no such path: " + path);
        } else {
            try {
                JsonElement data = route.handle(new Request(exchange, exchange.getRequestBody().readAllBytes()));
                envelope.addProperty("code", 200);
                envelope.addProperty("msg", "ok");
                envelope.add("data", data);
                envelope.add("obj", data);
            } catch (ApiException e) {
                status = e.code == 401 ? 401 : 200;
                envelope.addProperty("code", e.code);
                envelope.addProperty("msg", e.getMessage());
                envelope.addProperty("message", e.getMessage());
                if (e.errorCode != null) envelope.addProperty("errorCode", e.errorCode);
                if (e.data != null) envelope.add("data", e.data);
            } catch (RuntimeException e) {
                status = 400;
                envelope.addProperty("code", 400);
                envelope.addProperty("msg", String.valueOf(e.getMessage()));
            }
        }
        byte[] bytes = gson.toJson(envelope).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
