/*
 * Part of the stand-in backend (see BackendServer): the user's own audio (api/user-audio/...).
 * Each signed-in user has at most FREE_QUOTA audios (an open upload holds a place); an upload is a
 * session: create, send the bytes to the direct upload target (PUT /storage/<objectKey> with the
 * session's token), complete. Only the owner reads, renames, retries, deletes or downloads an audio: the
 * catalogue's download (api/audio/download) hands a user audio's id here, and its file is served
 * encrypted with a one-file AES-GCM key at /user-audio-files/<id>.
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class UserAudioRoutes {

    static final int FREE_QUOTA = 5;
    static final int MEMBER_QUOTA = 100;
    static final long MAX_SOURCE_BYTES = 20L * 1024 * 1024;
    static final long MAX_DURATION_MS = 30L * 60 * 1000;
    static final long MAX_CLIP_MS = 10L * 60 * 1000;
    static final int MAX_NAME = 5;
    static final long SESSION_MS = 30L * 60 * 1000;

    private static final class Asset {
        final String id;
        final String ownerId;
        String name;
        String status = "uploading";
        long durationMs;
        long sizeBytes;
        int retryCount;
        final long createdAt = System.currentTimeMillis();
        long updatedAt = createdAt;
        byte[] bytes;
        byte[] encrypted, key, iv;

        Asset(String id, String ownerId, String name) {
            this.id = id;
            this.ownerId = ownerId;
            this.name = name;
        }
    }

    private static final class Session {
        final String id = UUID.randomUUID().toString();
        final Asset asset;
        final String objectKey;
        final long declaredSize;
        String token = UUID.randomUUID().toString();
        long expiresAt = System.currentTimeMillis() + SESSION_MS;

        Session(Asset asset, long declaredSize) {
            this.asset = asset;
            this.declaredSize = declaredSize;
            this.objectKey = "user-audio/" + asset.ownerId + "/" + asset.id;
        }
    }

    private final BackendServer server;
    private final AtomicLong nextId = new AtomicLong(1000);
    private final Map<String, Asset> assets = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Session> byIdempotencyKey = new ConcurrentHashMap<>();

    private UserAudioRoutes(BackendServer server) {
        this.server = server;
    }

    static void install(BackendServer server) {
        UserAudioRoutes routes = new UserAudioRoutes(server);
        server.route("/api/user-audio", r -> routes.list(server.accounts.requireUser(r)));
        server.route("/api/user-audio/uploads/create", routes::create);
        server.routePrefix("/storage/", routes::store);
        server.route("/api/user-audio/uploads/complete", routes::complete);
        server.route("/api/user-audio/uploads/refresh", r -> routes.sessionJson(routes.ownSession(r)));
        server.route("/api/user-audio/uploads/cancel", routes::cancel);
        server.route("/api/user-audio/retry", routes::retry);
        server.route("/api/user-audio/rename", routes::rename);
        server.route("/api/user-audio/delete", routes::delete);
        BackendServer.Route catalogue = server.routeOf("/api/audio/download");
        server.route("/api/audio/download", r -> catalogue != null && !routes.assets.containsKey(String.valueOf(r.param("audioId")))
                ? catalogue.handle(r) : routes.download(r));
    }

    private synchronized JsonElement list(Accounts.User user) {
        JsonObject data = new JsonObject();
        data.add("config", config());
        data.add("quota", quota(user));
        JsonArray items = new JsonArray();
        assets.values().stream().filter(a -> a.ownerId.equals(user.id) && !a.status.equals("uploading"))
                .sorted((a, b) -> Long.compare(b.createdAt, a.createdAt)).forEach(a -> items.add(assetJson(a)));
        data.add("items", items);
        data.addProperty("serverTimeMs", System.currentTimeMillis());
        return data;
    }

    private static JsonObject config() {
        JsonObject c = new JsonObject();
        c.addProperty("storageMode", "object_storage");
        c.addProperty("uploadEnabled", true);
        c.addProperty("eligible", true);
        c.addProperty("rolloutPercent", 100);
        c.addProperty("freeQuotaCount", FREE_QUOTA);
        c.addProperty("memberQuotaCount", MEMBER_QUOTA);
        c.addProperty("maxSourceSizeBytes", MAX_SOURCE_BYTES);
        c.addProperty("maxSourceDurationMs", MAX_DURATION_MS);
        c.addProperty("maxClipDurationMs", MAX_CLIP_MS);
        c.addProperty("squarePublishEnabled", false);
        return c;
    }

    /** The membership stays unpaid here (see MembershipRoutes), so every user has the free quota. */
    private JsonObject quota(Accounts.User user) {
        long used = assets.values().stream().filter(a -> a.ownerId.equals(user.id) && !a.status.equals("uploading")).count();
        long held = sessions.values().stream().filter(s -> s.asset.ownerId.equals(user.id)).count();
        JsonObject q = new JsonObject();
        q.addProperty("limit", FREE_QUOTA);
        q.addProperty("used", used);
        q.addProperty("held", held);
        q.addProperty("remaining", Math.max(0, FREE_QUOTA - used - held));
        q.addProperty("member", false);
        return q;
    }

    private synchronized JsonElement create(BackendServer.Request r) throws BackendServer.ApiException {
        Accounts.User user = server.accounts.requireUser(r);
        String key = r.param("idempotencyKey");
        Session earlier = key == null ? null : byIdempotencyKey.get(user.id + "/" + key);
        if (earlier != null && sessions.containsKey(earlier.id)) return sessionJson(earlier);
        String name = checkName(r.param("displayName"));
        long size = Long.parseLong(String.valueOf(r.param("declaredSizeBytes")));
        if (size <= 0 || size > MAX_SOURCE_BYTES) {
            throw new BackendServer.ApiException(413, "SOURCE_TOO_LARGE", "文件大小超出限制", null);
        }
        long start = Long.parseLong(String.valueOf(r.param("trimStartMs")));
        long end = Long.parseLong(String.valueOf(r.param("trimEndMs")));
        if (start < 0 || end < start || end - start > MAX_CLIP_MS) {
            throw new BackendServer.ApiException(400, "CLIP_TOO_LONG", "音频时长超出限制", null);
        }
        if (quota(user).get("remaining").getAsInt() <= 0) {
            throw new BackendServer.ApiException(409, "QUOTA_EXCEEDED", "上传数量已达上限", quota(user));
        }
        Asset asset = new Asset(String.valueOf(nextId.incrementAndGet()), user.id, name);
        asset.durationMs = end - start;
        assets.put(asset.id, asset);
        Session session = new Session(asset, size);
        sessions.put(session.id, session);
        if (key != null) byIdempotencyKey.put(user.id + "/" + key, session);
        return sessionJson(session);
    }

    /** The direct upload target: the body is the file, the session's token authorises it. */
    private synchronized JsonElement store(BackendServer.Request r) throws BackendServer.ApiException {
        String objectKey = r.rest("/storage/");
        Session session = sessions.values().stream().filter(s -> s.objectKey.equals(objectKey)).findFirst().orElse(null);
        String token = r.header("X-Upload-Token");
        if (session == null || !session.token.equals(token) || session.expiresAt < System.currentTimeMillis()) {
            throw new BackendServer.ApiException(403, "UPLOAD_TOKEN_INVALID", "上传凭证无效", null);
        }
        if (r.raw.length == 0 || r.raw.length > session.declaredSize) {
            throw new BackendServer.ApiException(400, "SIZE_MISMATCH", "文件大小不符", null);
        }
        session.asset.bytes = r.raw;
        JsonObject data = new JsonObject();
        data.addProperty("objectKey", objectKey);
        data.addProperty("size", r.raw.length);
        return data;
    }

    private synchronized JsonElement complete(BackendServer.Request r) throws BackendServer.ApiException {
        Session session = ownSession(r);
        Asset asset = session.asset;
        if (asset.bytes == null) throw new BackendServer.ApiException(409, "UPLOAD_INCOMPLETE", "文件尚未上传", null);
        sessions.remove(session.id);
        asset.sizeBytes = asset.bytes.length;
        asset.status = "ready";
        asset.updatedAt = System.currentTimeMillis();
        return assetJson(asset);
    }

    private synchronized JsonElement cancel(BackendServer.Request r) throws BackendServer.ApiException {
        Session session = ownSession(r);
        sessions.remove(session.id);
        assets.remove(session.asset.id);
        JsonObject data = new JsonObject();
        data.addProperty("sessionId", session.id);
        data.addProperty("cancelled", true);
        return data;
    }

    /** A failed audio is processed again from its stored file. */
    private synchronized JsonElement retry(BackendServer.Request r) throws BackendServer.ApiException {
        Asset asset = ownAsset(r);
        if (asset.status.equals("failed")) {
            asset.retryCount++;
            asset.status = asset.bytes != null ? "ready" : "failed";
            asset.updatedAt = System.currentTimeMillis();
        }
        return assetJson(asset);
    }

    private synchronized JsonElement rename(BackendServer.Request r) throws BackendServer.ApiException {
        Asset asset = ownAsset(r);
        asset.name = checkName(r.param("displayName"));
        asset.updatedAt = System.currentTimeMillis();
        return assetJson(asset);
    }

    private synchronized JsonElement delete(BackendServer.Request r) throws BackendServer.ApiException {
        Asset asset = ownAsset(r);
        assets.remove(asset.id);
        sessions.values().removeIf(s -> s.asset == asset);
        JsonObject data = new JsonObject();
        data.addProperty("audioId", asset.id);
        data.addProperty("deleted", true);
        return data;
    }

    /** A ready audio's download for its owner: where its encrypted file is and the key to open it. */
    private synchronized JsonElement download(BackendServer.Request r) throws BackendServer.ApiException {
        Asset asset = ownAsset(r);
        if (!asset.status.equals("ready") || asset.bytes == null) {
            throw new BackendServer.ApiException(409, "AUDIO_NOT_READY", "音频尚未就绪", null);
        }
        try {
            if (asset.encrypted == null) {
                java.security.SecureRandom random = new java.security.SecureRandom();
                asset.key = new byte[16];
                asset.iv = new byte[12];
                random.nextBytes(asset.key);
                random.nextBytes(asset.iv);
                javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(asset.key, "AES"),
                        new javax.crypto.spec.GCMParameterSpec(128, asset.iv));
                asset.encrypted = cipher.doFinal(asset.bytes);
                server.file("/user-audio-files/" + asset.id, "application/octet-stream", () -> {
                    Asset current = assets.get(asset.id);
                    return current == null ? new byte[0] : current.encrypted;
                });
            }
            StringBuilder sha = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(asset.encrypted)) sha.append(String.format("%02x", b));
            JsonObject o = new JsonObject();
            o.addProperty("audioId", asset.id);
            o.addProperty("downloadUrl", server.baseUrl() + "/user-audio-files/" + asset.id);
            o.addProperty("downloadUrlExpiresAtMs", System.currentTimeMillis() + 600_000L);
            o.addProperty("encryptedSha256", sha.toString());
            o.addProperty("encryptedSizeBytes", asset.encrypted.length);
            o.addProperty("audioSizeBytes", asset.bytes.length);
            o.addProperty("durationMs", asset.durationMs);
            o.addProperty("resourceVersion", 1);
            JsonObject e = new JsonObject();
            e.addProperty("algorithm", "AES-GCM");
            e.addProperty("keyBase64", java.util.Base64.getEncoder().encodeToString(asset.key));
            e.addProperty("ivBase64", java.util.Base64.getEncoder().encodeToString(asset.iv));
            o.add("encryption", e);
            return o;
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String checkName(String raw) throws BackendServer.ApiException {
        String name = raw == null ? "" : raw.trim();
        if (name.isEmpty() || name.codePointCount(0, name.length()) > MAX_NAME) {
            throw new BackendServer.ApiException(400, "INVALID_NAME", "名称需为1到" + MAX_NAME + "个字", null);
        }
        return name;
    }

    private Asset ownAsset(BackendServer.Request r) throws BackendServer.ApiException {
        Accounts.User user = server.accounts.requireUser(r);
        Asset asset = assets.get(String.valueOf(r.param("audioId")));
        if (asset == null) throw new BackendServer.ApiException(404, "AUDIO_NOT_FOUND", "音频不存在", null);
        if (!asset.ownerId.equals(user.id)) throw new BackendServer.ApiException(403, "FORBIDDEN", "无权操作该音频", null);
        return asset;
    }

    private Session ownSession(BackendServer.Request r) throws BackendServer.ApiException {
        Accounts.User user = server.accounts.requireUser(r);
        Session session = sessions.get(String.valueOf(r.param("sessionId")));
        if (session == null) throw new BackendServer.ApiException(404, "SESSION_NOT_FOUND", "上传会话不存在", null);
        if (!session.asset.ownerId.equals(user.id)) throw new BackendServer.ApiException(403, "FORBIDDEN", "无权操作该上传", null);
        if (r.path.endsWith("/refresh")) {
            session.token = UUID.randomUUID().toString();
            session.expiresAt = System.currentTimeMillis() + SESSION_MS;
        }
        return session;
    }

    private JsonObject sessionJson(Session s) {
        JsonObject o = new JsonObject();
        o.addProperty("sessionId", s.id);
        o.addProperty("audioId", s.asset.id);
        o.addProperty("uploadMode", "direct");
        o.addProperty("uploadHost", server.baseUrl() + "/storage/");
        o.addProperty("objectKey", s.objectKey);
        o.addProperty("token", s.token);
        o.addProperty("expiresAtMs", s.expiresAt);
        o.addProperty("tokenExpiresAtMs", s.expiresAt);
        o.addProperty("partSizeBytes", s.declaredSize);
        return o;
    }

    private static JsonObject assetJson(Asset a) {
        JsonObject o = new JsonObject();
        o.addProperty("audioId", a.id);
        o.addProperty("name", a.name);
        o.addProperty("status", a.status);
        o.addProperty("durationMs", a.durationMs);
        o.addProperty("sourceSizeBytes", a.sizeBytes);
        o.addProperty("originType", "user");
        o.addProperty("accessType", "owner");
        o.addProperty("continuous", true);
        o.addProperty("retryCount", a.retryCount);
        o.addProperty("createdAtMs", a.createdAt);
        o.addProperty("updatedAtMs", a.updatedAt);
        return o;
    }
}
