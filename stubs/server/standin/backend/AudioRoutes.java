/*
 * Part of the stand-in backend (see BackendServer): the sound catalogue (api/audio/...). Its tabs and
 * sounds live in memory: the sounds the app ships (appUri "audio/<key>.wav", free) and sounds kept
 * only on the server (member-only), whose download the server grants to a signed-in member with a
 * one-file AES-GCM key; the encrypted file is served at /audio-files/<id>. Each file fetch is counted.
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AudioRoutes {

    /** One catalogue sound. */
    public static final class Sound {
        public final String id, key, name;
        public final int tabId;
        public final boolean remote;
        byte[] plain, encrypted, keyBytes, iv;

        Sound(String id, String key, int tabId, boolean remote) {
            this.id = id;
            this.key = key;
            this.name = key.substring(3);
            this.tabId = tabId;
            this.remote = remote;
        }
    }

    /** The sounds kept only on the server: audio id → sound key. */
    static final Map<String, String> REMOTE = new LinkedHashMap<>();

    static {
        REMOTE.put("9", "is_owls");
        REMOTE.put("10", "is_whales");
    }

    private static final Map<BackendServer, AudioRoutes> INSTALLED = new ConcurrentHashMap<>();
    private static final String[] TABS = {"全部", "雨声", "自然", "会员"};
    private final BackendServer server;
    public final Map<String, Sound> sounds = new LinkedHashMap<>();
    /** File fetches by audio id. */
    public final Map<String, Integer> fileFetches = new ConcurrentHashMap<>();

    private AudioRoutes(BackendServer server) {
        this.server = server;
        MixSquareRoutes.SOUNDS.forEach((id, key) -> sounds.put(id, new Sound(id, key, key.startsWith("is_rain") || key.equals("is_thunder") ? 2 : 3, false)));
        REMOTE.forEach((id, key) -> sounds.put(id, new Sound(id, key, 4, true)));
    }

    static void install(BackendServer server) {
        AudioRoutes r = new AudioRoutes(server);
        INSTALLED.put(server, r);
        server.route("/api/audio/tabs", q -> r.tabs());
        server.route("/api/audio/tab-audios", r::tabAudios);
        server.route("/api/audio/find", r::find);
        server.route("/api/audio/download", r::download);
        for (Sound s : r.sounds.values()) {
            if (s.remote) server.file("/audio-files/" + s.id, "application/octet-stream", () -> {
                r.fileFetches.merge(s.id, 1, Integer::sum);
                return r.encrypted(s);
            });
        }
    }

    public static AudioRoutes of(BackendServer server) {
        return INSTALLED.get(server);
    }

    private JsonElement tabs() {
        JsonArray list = new JsonArray();
        for (int i = 0; i < TABS.length; i++) {
            JsonObject t = new JsonObject();
            int tabId = i + 1;
            t.addProperty("tabId", tabId);
            t.addProperty("name", TABS[i]);
            t.addProperty("sortOrder", i);
            t.addProperty("isAll", tabId == 1);
            t.addProperty("audioCount", sounds.values().stream().filter(s -> tabId == 1 || s.tabId == tabId).count());
            list.add(t);
        }
        JsonObject o = new JsonObject();
        o.add("list", list);
        return o;
    }

    private JsonObject item(Sound s) {
        JsonObject o = new JsonObject();
        o.addProperty("audioId", s.id);
        o.addProperty("name", s.name);
        o.addProperty("tabId", s.tabId);
        o.addProperty("iconSrc", s.key);
        o.addProperty("appUri", s.remote ? "" : "audio/" + s.key + ".wav");
        o.addProperty("memberOnly", s.remote);
        o.addProperty("accessType", s.remote ? "MEMBER" : "FREE");
        o.addProperty("resourceVersion", 1);
        o.addProperty("originType", "OFFICIAL");
        return o;
    }

    private JsonElement tabAudios(BackendServer.Request q) {
        int tabId = q.param("tabId") == null ? 1 : Integer.parseInt(q.param("tabId"));
        int page = q.param("page") == null ? 1 : Math.max(1, Integer.parseInt(q.param("page")));
        int size = q.param("pageSize") == null ? 50 : Math.max(1, Integer.parseInt(q.param("pageSize")));
        java.util.List<Sound> matching = new java.util.ArrayList<>();
        for (Sound s : sounds.values()) if (tabId == 1 || s.tabId == tabId) matching.add(s);
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(matching.size(), page * size); i++) list.add(item(matching.get(i)));
        JsonObject o = new JsonObject();
        o.addProperty("tabId", tabId);
        o.addProperty("page", page);
        o.addProperty("pageSize", size);
        o.addProperty("total", matching.size());
        o.addProperty("hasMore", page * size < matching.size());
        o.add("list", list);
        return o;
    }

    private JsonElement find(BackendServer.Request q) {
        JsonArray list = new JsonArray();
        JsonElement ids = q.json().get("audioIds");
        if (ids != null && ids.isJsonArray()) for (JsonElement id : ids.getAsJsonArray()) {
            Sound s = sounds.get(id.getAsString());
            if (s != null) list.add(item(s));
        }
        JsonObject o = new JsonObject();
        o.add("list", list);
        return o;
    }

    /** A remote sound's download: signed-in members only; a sound the app ships needs none. */
    private JsonElement download(BackendServer.Request q) throws BackendServer.ApiException {
        Sound s = sounds.get(String.valueOf(q.param("audioId")));
        if (s == null) throw new BackendServer.ApiException(404, "AUDIO_NOT_FOUND", "音频不存在", null);
        if (!s.remote) throw new BackendServer.ApiException(400, "AUDIO_BUNDLED", "该音频随应用提供", null);
        Accounts.Session session = server.accounts.sessionOf(q);
        if (session == null) throw new BackendServer.ApiException(401, "UNAUTHORIZED", "请先登录", null);
        if (!MembershipRoutes.of(server).isMember(session.user.id)) throw new BackendServer.ApiException(403, "MEMBERSHIP_REQUIRED", "开通会员后可播放该音频", null);
        byte[] encrypted = encrypted(s);
        JsonObject o = new JsonObject();
        o.addProperty("audioId", s.id);
        o.addProperty("downloadUrl", server.baseUrl() + "/audio-files/" + s.id);
        o.addProperty("downloadUrlExpiresAtMs", System.currentTimeMillis() + 600_000L);
        o.addProperty("encryptedSha256", sha256(encrypted));
        o.addProperty("encryptedSizeBytes", encrypted.length);
        o.addProperty("audioSizeBytes", s.plain.length);
        o.addProperty("durationMs", 1000);
        o.addProperty("resourceVersion", 1);
        JsonObject e = new JsonObject();
        e.addProperty("algorithm", "AES-GCM");
        e.addProperty("keyBase64", Base64.getEncoder().encodeToString(s.keyBytes));
        e.addProperty("ivBase64", Base64.getEncoder().encodeToString(s.iv));
        o.add("encryption", e);
        return o;
    }

    /** The sound's file encrypted under its key (made once): a second of a tone as 16-bit PCM WAV. */
    private synchronized byte[] encrypted(Sound s) {
        if (s.encrypted != null) return s.encrypted;
        try {
            s.plain = wav(220 + 40 * Integer.parseInt(s.id));
            SecureRandom random = new SecureRandom();
            s.keyBytes = new byte[16];
            s.iv = new byte[12];
            random.nextBytes(s.keyBytes);
            random.nextBytes(s.iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(s.keyBytes, "AES"), new GCMParameterSpec(128, s.iv));
            s.encrypted = cipher.doFinal(s.plain);
            return s.encrypted;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] wav(int hz) {
        int rate = 8000, samples = rate;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF");
        writeInt(out, 36 + samples * 2);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16);
        writeShort(out, 1);
        writeShort(out, 1);
        writeInt(out, rate);
        writeInt(out, rate * 2);
        writeShort(out, 2);
        writeShort(out, 16);
        writeAscii(out, "data");
        writeInt(out, samples * 2);
        for (int i = 0; i < samples; i++) writeShort(out, (int) (Math.sin(2 * Math.PI * hz * i / rate) * 8000));
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        for (char c : s.toCharArray()) out.write(c);
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        writeShort(out, v & 0xFFFF);
        writeShort(out, (v >>> 16) & 0xFFFF);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >>> 8) & 0xFF);
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
