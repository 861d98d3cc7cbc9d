/*
 * Part of the stand-in backend (see BackendServer): a signed-in user's feedback (api/feedback/submit),
 * a multipart form of content, an optional contact and images, kept in memory per server.
 */
package standin.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FeedbackRoutes {

    /** One feedback as received. */
    public static final class Feedback {
        public final String userId;
        public String content;
        public String contact;
        public final List<String> imageNames = new ArrayList<>();
        public final List<byte[]> images = new ArrayList<>();

        Feedback(String userId) {
            this.userId = userId;
        }
    }

    private static final Map<BackendServer, List<Feedback>> RECEIVED = new ConcurrentHashMap<>();

    private FeedbackRoutes() {
    }

    /** The feedback [server] has received, oldest first. */
    public static List<Feedback> received(BackendServer server) {
        return RECEIVED.computeIfAbsent(server, s -> new CopyOnWriteArrayList<>());
    }

    static void install(BackendServer server) {
        server.route("/api/feedback/submit", request -> submit(server, request));
    }

    private static JsonElement submit(BackendServer server, BackendServer.Request request) throws BackendServer.ApiException {
        Accounts.User user = server.accounts.requireUser(request);
        String type = request.header("Content-Type");
        if (!"POST".equals(request.method) || type == null || !type.startsWith("multipart/form-data")) {
            throw new BackendServer.ApiException(400, "multipart form expected");
        }
        Feedback feedback = new Feedback(user.id);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        // ISO-8859-1 keeps one char a byte, so the image parts come back unchanged.
        String body = new String(request.raw, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String value = part.substring(split + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            if ("images".equals(name) && fileName != null) {
                feedback.imageNames.add(fileName);
                feedback.images.add(bytes);
            } else if ("content".equals(name)) {
                feedback.content = new String(bytes, StandardCharsets.UTF_8);
            } else if ("contact".equals(name)) {
                feedback.contact = new String(bytes, StandardCharsets.UTF_8);
            }
        }
        if (feedback.content == null || feedback.content.isBlank()) {
            throw new BackendServer.ApiException(400, "content is required");
        }
        if (feedback.images.size() > 9) throw new BackendServer.ApiException(400, "at most 9 images");
        received(server).add(feedback);
        JsonObject data = new JsonObject();
        data.addProperty("images", feedback.images.size());
        return data;
    }

    private static String attribute(String headers, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }
}
