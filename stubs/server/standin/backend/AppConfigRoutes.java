/*
 * Part of the stand-in backend (see BackendServer): the app's settings served from api/app-config/...
 * (the community group's QR code, the update notes of a release) and the files they point at
 * (the QR image, the web page of the app's web view).
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public final class AppConfigRoutes {

    /** The community group's entry: shown or hidden, with its version. */
    public static volatile boolean communityVisible = true;
    /** The version whose update notes the server offers (the app's own version unless a test moves on). */
    public static volatile String notesVersion = "1.0.0";

    static final long QR_URL_LIFETIME_MS = 10 * 60_000L;

    private AppConfigRoutes() {
    }

    static void install(BackendServer server) {
        server.route("/api/app-config/community-group", request -> community(server));
        server.route("/api/app-config/update-notes", request -> updateNotes(request));
        server.file("/files/community-qr.png", "image/png", AppConfigRoutes::qrImage);
        server.file("/pages/about.html", "text/html; charset=utf-8", () ->
                ("<html><head><title>关于云朵助眠</title></head><body><h1>云朵助眠</h1>"
                        + "<p>用白噪音陪你入睡。</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static JsonElement community(BackendServer server) {
        long now = System.currentTimeMillis();
        JsonObject config = new JsonObject();
        config.addProperty("entryVisible", communityVisible);
        config.addProperty("configVersion", 3);
        config.addProperty("title", "云朵助眠睡眠交流群");
        config.addProperty("description", "扫码加入，和大家一起分享入睡的好方法");
        config.addProperty("qrCodeUrl", server.baseUrl() + "/files/community-qr.png?expires=" + (now + QR_URL_LIFETIME_MS));
        config.addProperty("qrCodeUrlExpiresAtMs", now + QR_URL_LIFETIME_MS);
        config.addProperty("updatedAtMs", now);
        config.addProperty("serverTimeMs", now);
        return config;
    }

    /** A plain square image standing for the group's QR code: dark blocks on white. */
    private static byte[] qrImage() {
        BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 120);
        g.setColor(Color.BLACK);
        for (int y = 0; y < 12; y++) {
            for (int x = 0; x < 12; x++) {
                if (((x * 7 + y * 13) % 5) < 2) g.fillRect(x * 10, y * 10, 10, 10);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static JsonElement updateNotes(BackendServer.Request request) throws BackendServer.ApiException {
        String locale = request.param("locale");
        if (!"ANDROID".equals(request.param("platform"))) throw new BackendServer.ApiException(400, "unknown platform");
        boolean english = "en-US".equals(locale);
        JsonObject config = new JsonObject();
        config.addProperty("available", true);
        config.addProperty("platform", "ANDROID");
        config.addProperty("targetVersion", notesVersion);
        config.addProperty("serverTimeMs", System.currentTimeMillis());
        config.addProperty("configRevision", 1);
        config.addProperty("dialogTitle", english ? "What's new" : "更新说明");
        config.addProperty("sectionTitle", english ? "In this version" : "本次更新");
        config.addProperty("summary", english ? "Sleep sounds, refined." : "助眠声音体验全面升级。");
        config.addProperty("primaryButtonText", english ? "Got it" : "我知道了");
        JsonArray items = new JsonArray();
        items.add(item("mix", english ? "Mixes" : "混音", english ? "Mix up to four sounds." : "最多同时混合四种声音。", "#FFE3E8FF"));
        items.add(item("timer", english ? "Timer" : "定时", english ? "Fade out when the timer ends." : "定时结束时渐弱停止。", "#FFFFE9D6"));
        config.add("items", items);
        return config;
    }

    private static JsonObject item(String key, String title, String description, String color) {
        JsonObject item = new JsonObject();
        item.addProperty("itemKey", key);
        item.addProperty("title", title);
        item.addProperty("description", description);
        item.addProperty("iconBackgroundColor", color);
        item.addProperty("iconUrl", "");
        item.addProperty("iconUrlExpiresAtMs", 0);
        return item;
    }
}
