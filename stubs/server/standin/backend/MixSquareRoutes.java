/*
 * Part of the stand-in backend (see BackendServer): the mix square's paths (api/mix-square/...).
 * Posts, their owners, counts, likes, favourites, reports and access tiers live in memory. A post
 * is FREE or PREMIUM; a viewer who is not a member (MembershipRoutes) gets the preview of a premium
 * post, its owner and members get it in full. A post's recipe names sounds by audio id; a sound whose
 * id is not in the catalogue (the app's sounds, or AudioRoutes' member-only ones) is listed as unavailable. A few official posts are seeded at start, as
 * a real server has content; tests make their own with publish.
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class MixSquareRoutes {

    static final String OFFICIAL = "official";
    /** The sound catalogue: audio id → sound key (the app's bundled sound of that key). */
    static final Map<String, String> SOUNDS = new LinkedHashMap<>();

    static {
        String[] keys = {"is_rain", "is_thunder", "is_waves_sea", "is_forest", "is_fireplace", "is_birds", "is_wind", "is_creek"};
        for (int i = 0; i < keys.length; i++) SOUNDS.put(String.valueOf(i + 1), keys[i]);
    }

    /** One post of the square. */
    public static final class Post {
        public final String id;
        public final String ownerId;
        public String title = "", description = "", customTag, status = "PUBLISHED", accessTier = "FREE";
        public JsonArray recipe = new JsonArray();
        public List<Integer> tagIds = new ArrayList<>();
        public String coverUploadId;
        public Integer defaultCoverId;
        public int previewDurationSeconds = 30;
        public long playCount;
        public final Set<String> likers = new LinkedHashSet<>(), favoriters = new LinkedHashSet<>();
        public final List<String> reports = new ArrayList<>();
        public final Set<String> playEvents = new LinkedHashSet<>();
        public String publishedAt = now(), updatedAt = publishedAt;

        Post(String id, String ownerId) {
            this.id = id;
            this.ownerId = ownerId;
        }
    }

    private static final Map<BackendServer, MixSquareRoutes> INSTALLED = new java.util.concurrent.ConcurrentHashMap<>();
    private final BackendServer server;
    private final Accounts accounts;
    public final Map<String, Post> posts = new LinkedHashMap<>();
    private final Map<Integer, String> tags = new LinkedHashMap<>();
    /** Uploaded covers by upload id. */
    public final Map<String, byte[]> uploads = new LinkedHashMap<>();

    private MixSquareRoutes(BackendServer server) {
        this.server = server;
        this.accounts = server.accounts;
        String[] names = {"雨夜", "自然", "白噪音", "冥想"};
        for (int i = 0; i < names.length; i++) tags.put(i + 1, names[i]);
        // The default covers: one solid colour each.
        int[] colours = {0x3A4F7A, 0x2F6B5E, 0x7A4F6B, 0x8A6A3A};
        for (int i = 0; i < colours.length; i++) {
            byte[] png = solidPng(colours[i]);
            server.file("/api/mix-square/cover/file/default-" + (i + 1), "image/png", () -> png);
        }
        seed("official-1", "雨夜小憩", "FREE", 1, "1", "2");
        seed("official-2", "海边森林", "PREMIUM", 2, "3", "4");
    }

    static String now() {
        return Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
    }

    /** For tests: a published post of [ownerId] whose recipe names [audioIds]. */
    public synchronized Post addPost(String ownerId, String tier, String... audioIds) {
        Post post = new Post("P" + UUID.randomUUID().toString().replace("-", "").substring(0, 12), ownerId);
        post.title = "test mix";
        post.accessTier = tier;
        for (String audioId : audioIds) post.recipe.add(recipeItem(audioId, 0.5f));
        posts.put(post.id, post);
        return post;
    }

    private void seed(String id, String title, String tier, int tag, String... audioIds) {
        Post post = new Post(id, OFFICIAL);
        post.title = title;
        post.accessTier = tier;
        post.tagIds.add(tag);
        post.defaultCoverId = tag;
        for (String audioId : audioIds) post.recipe.add(recipeItem(audioId, 0.6f));
        posts.put(post.id, post);
    }

    static JsonObject recipeItem(String audioId, float volume) {
        JsonObject item = new JsonObject();
        item.addProperty("audioId", audioId);
        item.addProperty("volume", volume);
        return item;
    }

    static void install(BackendServer server) {
        MixSquareRoutes r = new MixSquareRoutes(server);
        INSTALLED.put(server, r);
        String p = "/api/mix-square/";
        server.route(p + "tags", q -> r.tags());
        server.route(p + "default-covers", q -> r.defaultCovers());
        server.route(p + "cover/upload", r::upload);
        server.routePrefix(p + "cover/file/", r::coverFile);
        server.route(p + "feed", r::feed);
        server.route(p + "mine", r::mine);
        server.route(p + "detail", q -> r.postJson(r.visible(q), r.viewer(q)));
        server.route(p + "publish", q -> r.publish(q, false));
        server.route(p + "update", q -> r.publish(q, true));
        server.route(p + "republish", q -> r.setStatus(q, "PUBLISHED"));
        server.route(p + "unpublish", q -> r.setStatus(q, "AUTHOR_UNPUBLISHED"));
        server.route(p + "delete", r::delete);
        server.route(p + "play", r::play);
        server.route(p + "play-access", r::playAccess);
        server.route(p + "like", q -> r.toggle(q, true));
        server.route(p + "favorite", q -> r.toggle(q, false));
        server.route(p + "report", r::report);
    }

    /** The mix-square routes of [server], for tests. */
    public static MixSquareRoutes of(BackendServer server) {
        return INSTALLED.get(server);
    }

    private String viewer(BackendServer.Request q) {
        Accounts.Session s = accounts.sessionOf(q);
        return s == null ? null : s.user.id;
    }

    private boolean isMember(String userId) {
        return userId != null && MembershipRoutes.of(server).isMember(userId);
    }

    private synchronized Post find(BackendServer.Request q) throws BackendServer.ApiException {
        Post post = posts.get(String.valueOf(q.param("postId")));
        if (post == null || post.status.equals("DELETED")) {
            throw new BackendServer.ApiException(404, "POST_NOT_FOUND", "作品不存在", null);
        }
        return post;
    }

    /** A post anyone may see: published, or the viewer's own. */
    private Post visible(BackendServer.Request q) throws BackendServer.ApiException {
        Post post = find(q);
        if (!post.status.equals("PUBLISHED") && !post.ownerId.equals(viewer(q))) {
            throw new BackendServer.ApiException(404, "POST_NOT_FOUND", "作品不存在", null);
        }
        return post;
    }

    private Post owned(BackendServer.Request q) throws BackendServer.ApiException {
        String user = accounts.requireUser(q).id;
        Post post = find(q);
        if (!post.ownerId.equals(user)) throw new BackendServer.ApiException(403, "FORBIDDEN", "不是你的作品", null);
        return post;
    }

    private JsonElement tags() {
        JsonArray list = new JsonArray();
        tags.forEach((id, name) -> {
            JsonObject t = new JsonObject();
            t.addProperty("tagId", id);
            t.addProperty("name", name);
            t.addProperty("tagType", "OFFICIAL");
            t.addProperty("status", "ACTIVE");
            t.addProperty("sortOrder", id);
            list.add(t);
        });
        return listOf(list);
    }

    private static JsonObject listOf(JsonArray list) {
        JsonObject o = new JsonObject();
        o.add("list", list);
        return o;
    }

    private JsonElement defaultCovers() {
        JsonArray list = new JsonArray();
        for (int id = 1; id <= 4; id++) {
            JsonObject c = new JsonObject();
            c.addProperty("defaultCoverId", id);
            c.addProperty("url", server.baseUrl() + "/api/mix-square/cover/file/default-" + id);
            c.addProperty("width", 64);
            c.addProperty("height", 64);
            c.addProperty("mimeType", "image/png");
            c.addProperty("status", "ACTIVE");
            c.addProperty("sortOrder", id);
            list.add(c);
        }
        return listOf(list);
    }

    private synchronized JsonElement upload(BackendServer.Request q) throws BackendServer.ApiException {
        accounts.requireUser(q);
        String id = "U" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        String type = q.header("Content-Type");
        byte[] file = type != null && type.contains("boundary=") ? filePart(q.raw, type.substring(type.indexOf("boundary=") + 9)) : q.raw;
        if (file == null || file.length == 0) throw new BackendServer.ApiException(400, "COVER_EMPTY", "没有收到图片", null);
        uploads.put(id, file);
        server.file("/api/mix-square/cover/file/" + id, "image/png", () -> file);
        JsonObject o = new JsonObject();
        o.addProperty("uploadId", id);
        o.addProperty("url", server.baseUrl() + "/api/mix-square/cover/file/" + id);
        o.addProperty("mimeType", "image/png");
        o.addProperty("sizeBytes", file.length);
        return o;
    }

    /** The bytes of the first part of a multipart body: after its blank line, up to the next boundary. */
    private static byte[] filePart(byte[] body, String boundary) {
        String text = new String(body, java.nio.charset.StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n");
        int end = text.indexOf("\r\n--" + boundary.replace("\"", ""), start);
        if (start < 0 || end < 0) return null;
        return java.util.Arrays.copyOfRange(body, start + 4, end);
    }

    private static byte[] solidPng(int rgb) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, rgb);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", out);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A cover path that is neither a default cover nor an upload (those are served as files). */
    private JsonElement coverFile(BackendServer.Request q) throws BackendServer.ApiException {
        throw new BackendServer.ApiException(404, "NOT_FOUND", "no such cover", null);
    }

    private synchronized JsonElement feed(BackendServer.Request q) {
        String viewer = viewer(q);
        String tagId = q.param("tagId"), tier = q.param("accessTier"), cursor = q.param("cursor");
        int size = q.param("pageSize") == null ? 20 : Integer.parseInt(q.param("pageSize"));
        List<Post> matching = new ArrayList<>();
        for (Post post : posts.values()) {
            if (!post.status.equals("PUBLISHED")) continue;
            if (tagId != null && !post.tagIds.contains(Integer.parseInt(tagId))) continue;
            if (tier != null && !post.accessTier.equalsIgnoreCase(tier)) continue;
            matching.add(post);
        }
        if ("POPULAR".equalsIgnoreCase(q.param("sort"))) matching.sort((a, b) -> Long.compare(b.playCount, a.playCount));
        else java.util.Collections.reverse(matching);
        int from = cursor == null ? 0 : Integer.parseInt(cursor);
        JsonArray list = new JsonArray();
        for (int i = from; i < Math.min(matching.size(), from + size); i++) list.add(postJson(matching.get(i), viewer));
        JsonObject o = listOf(list);
        boolean more = from + size < matching.size();
        o.addProperty("hasMore", more);
        if (more) o.addProperty("nextCursor", String.valueOf(from + size));
        return o;
    }

    private synchronized JsonElement mine(BackendServer.Request q) throws BackendServer.ApiException {
        String user = accounts.requireUser(q).id;
        int page = q.param("page") == null ? 1 : Integer.parseInt(q.param("page"));
        int size = q.param("pageSize") == null ? 50 : Integer.parseInt(q.param("pageSize"));
        List<Post> own = new ArrayList<>();
        for (Post post : posts.values()) if (post.ownerId.equals(user) && !post.status.equals("DELETED")) own.add(post);
        java.util.Collections.reverse(own);
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(own.size(), page * size); i++) list.add(postJson(own.get(i), user));
        JsonObject o = listOf(list);
        o.addProperty("total", own.size());
        o.addProperty("page", page);
        o.addProperty("pageSize", size);
        o.addProperty("hasMore", page * size < own.size());
        JsonObject quota = new JsonObject();
        quota.addProperty("membershipActive", isMember(user));
        quota.addProperty("limit", 20);
        quota.addProperty("used", own.size());
        quota.addProperty("remaining", Math.max(0, 20 - own.size()));
        o.add("publicQuota", quota);
        return o;
    }

    private synchronized JsonElement publish(BackendServer.Request q, boolean update) throws BackendServer.ApiException {
        String user = accounts.requireUser(q).id;
        JsonObject body = q.json();
        String title = q.param("title") == null ? "" : q.param("title").trim();
        if (title.isEmpty()) throw new BackendServer.ApiException(400, "TITLE_REQUIRED", "请填写标题", null);
        JsonArray recipe = body.has("audioList") && body.get("audioList").isJsonArray() ? body.getAsJsonArray("audioList") : new JsonArray();
        if (recipe.isEmpty() || recipe.size() > 4) throw new BackendServer.ApiException(400, "RECIPE_INVALID", "请选择 1 到 4 个声音", null);
        Post post = update ? owned(q) : new Post("P" + UUID.randomUUID().toString().replace("-", "").substring(0, 12), user);
        post.title = title;
        post.description = q.param("description") == null ? "" : q.param("description");
        post.customTag = q.param("customTag");
        post.recipe = recipe.deepCopy();
        post.tagIds.clear();
        if (body.has("tagIds")) for (JsonElement t : body.getAsJsonArray("tagIds")) post.tagIds.add(t.getAsInt());
        post.coverUploadId = q.param("coverUploadId");
        if (post.coverUploadId != null && !uploads.containsKey(post.coverUploadId)) throw new BackendServer.ApiException(400, "COVER_INVALID", "封面已失效，请重新选择", null);
        post.defaultCoverId = q.param("defaultCoverId") == null ? null : Integer.valueOf(q.param("defaultCoverId"));
        // A recipe with a member-only (server-kept) sound makes the post premium.
        post.accessTier = "FREE";
        for (JsonElement item : recipe) {
            JsonObject o = item.getAsJsonObject();
            if (AudioRoutes.REMOTE.containsKey(o.get("audioId").getAsString())) post.accessTier = "PREMIUM";
        }
        post.updatedAt = now();
        post.status = "PUBLISHED";
        posts.put(post.id, post);
        return postJson(post, user);
    }

    private synchronized JsonElement setStatus(BackendServer.Request q, String status) throws BackendServer.ApiException {
        Post post = owned(q);
        post.status = status;
        post.updatedAt = now();
        return postJson(post, post.ownerId);
    }

    private synchronized JsonElement delete(BackendServer.Request q) throws BackendServer.ApiException {
        Post post = owned(q);
        post.status = "DELETED";
        JsonObject o = new JsonObject();
        o.addProperty("postId", post.id);
        o.addProperty("deleted", true);
        return o;
    }

    private synchronized JsonElement playAccess(BackendServer.Request q) throws BackendServer.ApiException {
        Post post = visible(q);
        String viewer = viewer(q);
        boolean full = post.accessTier.equals("FREE") || post.ownerId.equals(viewer) || isMember(viewer);
        JsonObject o = new JsonObject();
        o.addProperty("accessTier", post.accessTier);
        o.addProperty("playMode", full ? "FULL" : "PREVIEW");
        o.addProperty("previewDurationSeconds", full ? 0 : post.previewDurationSeconds);
        if (!full) o.addProperty("blockedReason", "MEMBERSHIP_REQUIRED");
        o.add("unavailableAudioIds", unavailable(post));
        return o;
    }

    private static JsonArray unavailable(Post post) {
        JsonArray ids = new JsonArray();
        for (JsonElement item : post.recipe) {
            String id = item.getAsJsonObject().get("audioId").getAsString();
            if (!SOUNDS.containsKey(id) && !AudioRoutes.REMOTE.containsKey(id)) ids.add(id);
        }
        return ids;
    }

    /** A play counts once an event id, and only when the viewer may play the post in full. */
    private synchronized JsonElement play(BackendServer.Request q) throws BackendServer.ApiException {
        Post post = visible(q);
        String viewer = viewer(q);
        boolean full = post.accessTier.equals("FREE") || post.ownerId.equals(viewer) || isMember(viewer);
        String event = q.param("playEventId");
        boolean counted = full && event != null && post.playEvents.add(event);
        if (counted) post.playCount++;
        JsonObject o = new JsonObject();
        o.addProperty("postId", post.id);
        o.addProperty("counted", counted);
        o.addProperty("playCount", post.playCount);
        return o;
    }

    private synchronized JsonElement toggle(BackendServer.Request q, boolean like) throws BackendServer.ApiException {
        String user = accounts.requireUser(q).id;
        Post post = visible(q);
        Set<String> set = like ? post.likers : post.favoriters;
        boolean on = Boolean.parseBoolean(q.param(like ? "liked" : "favorited"));
        if (on) set.add(user); else set.remove(user);
        JsonObject o = new JsonObject();
        o.addProperty("postId", post.id);
        o.addProperty(like ? "liked" : "favorited", on);
        o.addProperty(like ? "likeCount" : "favoriteCount", set.size());
        return o;
    }

    private synchronized JsonElement report(BackendServer.Request q) throws BackendServer.ApiException {
        String user = accounts.requireUser(q).id;
        Post post = visible(q);
        post.reports.add(user + ":" + q.param("reportType") + ":" + q.param("description"));
        JsonObject o = new JsonObject();
        o.addProperty("postId", post.id);
        o.addProperty("reported", true);
        return o;
    }

    JsonObject postJson(Post post, String viewer) {
        JsonObject o = new JsonObject();
        boolean official = post.ownerId.equals(OFFICIAL);
        Accounts.User owner = official ? null : accounts.user(post.ownerId);
        o.addProperty("postId", post.id);
        o.addProperty("title", post.title);
        o.addProperty("description", post.description);
        o.addProperty("authorUserId", post.ownerId);
        o.addProperty("authorType", official ? "OFFICIAL" : "USER");
        o.addProperty("authorName", owner == null ? "" : owner.nickname);
        o.addProperty("authorAvatarKey", official ? "CLOUDSLEEP_LOGO" : "LEVEL_1");
        JsonArray recipe = new JsonArray();
        for (JsonElement item : post.recipe) {
            JsonObject r = item.getAsJsonObject().deepCopy();
            String id = r.get("audioId").getAsString();
            String key = SOUNDS.containsKey(id) ? SOUNDS.get(id) : AudioRoutes.REMOTE.get(id);
            if (key != null) {
                r.addProperty("audioName", key.substring(3));
                r.addProperty("iconSrc", key);
                r.addProperty("status", "AVAILABLE");
                r.addProperty("accessType", SOUNDS.containsKey(id) ? "FREE" : "MEMBER");
            } else {
                r.addProperty("status", "UNAVAILABLE");
            }
            recipe.add(r);
        }
        o.add("recipe", recipe);
        JsonArray tagList = new JsonArray();
        for (Integer id : post.tagIds) {
            JsonObject t = new JsonObject();
            t.addProperty("tagId", id);
            t.addProperty("name", tags.getOrDefault(id, "#" + id));
            t.addProperty("tagType", "OFFICIAL");
            tagList.add(t);
        }
        if (post.customTag != null && !post.customTag.isEmpty()) {
            JsonObject t = new JsonObject();
            t.addProperty("tagId", 0);
            t.addProperty("name", post.customTag);
            t.addProperty("tagType", "CUSTOM");
            tagList.add(t);
        }
        o.add("tags", tagList);
        if (post.coverUploadId != null || post.defaultCoverId != null) {
            String file = post.coverUploadId != null ? post.coverUploadId : "default-" + post.defaultCoverId;
            o.addProperty("coverImageUrl", server.baseUrl() + "/api/mix-square/cover/file/" + file);
        }
        o.addProperty("status", post.status);
        o.addProperty("reviewStatus", "APPROVED");
        o.addProperty("playCount", post.playCount);
        o.addProperty("likeCount", post.likers.size());
        o.addProperty("favoriteCount", post.favoriters.size());
        o.addProperty("reportCount", post.reports.size());
        o.addProperty("liked", viewer != null && post.likers.contains(viewer));
        o.addProperty("favorited", viewer != null && post.favoriters.contains(viewer));
        boolean ownerFull = viewer != null && post.ownerId.equals(viewer);
        o.addProperty("playable", unavailable(post).size() < post.recipe.size());
        o.add("unavailableAudioIds", unavailable(post));
        o.addProperty("membershipRequired", post.accessTier.equals("PREMIUM"));
        o.addProperty("ownerFullAccess", ownerFull);
        o.addProperty("accessTier", post.accessTier);
        o.addProperty("previewDurationSeconds", post.previewDurationSeconds);
        o.addProperty("publishedAt", post.publishedAt);
        o.addProperty("updatedAt", post.updatedAt);
        return o;
    }
}
