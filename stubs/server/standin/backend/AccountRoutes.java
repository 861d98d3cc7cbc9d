/*
 * Part of the stand-in backend (see BackendServer): the sign-in and session paths (api/user/...).
 * SMS codes expire, an account holds at most Accounts.MAX_DEVICES device sessions (a further
 * sign-in answers DEVICE_LIMIT_EXCEEDED with the account's devices and a short-lived replace token),
 * a deactivated account answers ACCOUNT_DEACTIVATED with a reactivation token, and a WeChat user
 * without a phone is asked to bind one.
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class AccountRoutes {

    static final long PENDING_LIFETIME_MS = 5 * 60_000L;

    /** A sign-in waiting for a step: a phone to bind, a device to replace, an account to reactivate. */
    private static final class Pending {
        final Accounts.User user;
        final String deviceName;
        final String platform;
        final String loginMethod;
        final long expiresAt = System.currentTimeMillis() + PENDING_LIFETIME_MS;

        Pending(Accounts.User user, String deviceName, String platform, String loginMethod) {
            this.user = user;
            this.deviceName = deviceName;
            this.platform = platform;
            this.loginMethod = loginMethod;
        }
    }

    private final Accounts accounts;
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();

    private AccountRoutes(Accounts accounts) {
        this.accounts = accounts;
    }

    static void install(BackendServer server) {
        AccountRoutes routes = new AccountRoutes(server.accounts);
        server.route("/api/user/send-code", routes::sendCode);
        server.route("/api/user/login", routes::login);
        server.route("/api/user/wechat-login", routes::wechatLogin);
        server.route("/api/user/bind-phone", routes::bindPhone);
        server.route("/api/user/reactivate", routes::reactivate);
        server.route("/api/user/sessions/replace", routes::replace);
        server.route("/api/user/init", routes::init);
        server.route("/api/user/favorites/sync", routes::syncFavorites);
        server.route("/api/user/logout", routes::logout);
    }

    private static String phoneOf(BackendServer.Request request) throws BackendServer.ApiException {
        String phone = request.param("phone");
        if (phone == null || !phone.matches("1\\d{10}")) {
            throw new BackendServer.ApiException(400, "INVALID_PHONE", "手机号格式不正确", null);
        }
        return phone;
    }

    private JsonElement sendCode(BackendServer.Request request) throws BackendServer.ApiException {
        accounts.sendCode(phoneOf(request));
        return JsonNull.INSTANCE;
    }

    private JsonElement login(BackendServer.Request request) throws BackendServer.ApiException {
        String phone = phoneOf(request);
        accounts.checkCode(phone, String.valueOf(request.param("verifyCode")));
        return signIn(new Pending(accounts.userByPhone(phone, true), device(request), platform(request), "code"));
    }

    private JsonElement wechatLogin(BackendServer.Request request) throws BackendServer.ApiException {
        String code = request.param("code");
        if (code == null || code.isBlank()) {
            throw new BackendServer.ApiException(400, "WECHAT_CODE_INVALID", "微信授权失败", null);
        }
        // The stand-in plays WeChat's part of the exchange: one authorization code, one WeChat user.
        Accounts.User user = accounts.userByWechat("openid-" + code, true);
        Pending step = new Pending(user, device(request), platform(request), "wechat");
        if (user.phone == null) {
            String token = put(step);
            JsonObject data = new JsonObject();
            data.addProperty("needsBindPhone", true);
            data.addProperty("pendingBindToken", token);
            data.addProperty("bindTokenExpiresAt", step.expiresAt);
            data.addProperty("bindPhoneHint", "请绑定手机号");
            return data;
        }
        return signIn(step);
    }

    private JsonElement bindPhone(BackendServer.Request request) throws BackendServer.ApiException {
        Pending step = take(request.param("pendingBindToken"), "WECHAT_BIND_TOKEN_EXPIRED");
        String phone = phoneOf(request);
        accounts.checkCode(phone, String.valueOf(request.param("code")));
        Accounts.User owner = accounts.userByPhone(phone, false);
        if (owner != null && owner != step.user) {
            throw new BackendServer.ApiException(409, "PHONE_ALREADY_BOUND", "该手机号已绑定其他账号", null);
        }
        step.user.phone = phone;
        return signIn(step);
    }

    private JsonElement reactivate(BackendServer.Request request) throws BackendServer.ApiException {
        Pending step = take(request.param("reactivationToken"), "REACTIVATION_TOKEN_EXPIRED");
        step.user.deactivated = false;
        return signIn(step);
    }

    private JsonElement replace(BackendServer.Request request) throws BackendServer.ApiException {
        Pending step = pending.get(String.valueOf(request.param("replaceToken")));
        if (step == null || step.expiresAt < System.currentTimeMillis()) {
            throw new BackendServer.ApiException(400, "DEVICE_REPLACE_TOKEN_EXPIRED", "操作已过期，请重新登录", null);
        }
        Accounts.Session old = accounts.sessionById(step.user, String.valueOf(request.param("sessionId")));
        if (old == null) {
            throw new BackendServer.ApiException(404, "DEVICE_SESSION_NOT_FOUND", "设备不存在", null);
        }
        accounts.close(old);
        pending.values().remove(step);
        return signIn(step);
    }

    private JsonElement init(BackendServer.Request request) throws BackendServer.ApiException {
        Accounts.Session session = accounts.requireSession(request);
        session.initialized = true;
        JsonObject data = profile(session.user);
        data.addProperty("sessionId", session.id);
        return data;
    }

    private JsonElement syncFavorites(BackendServer.Request request) throws BackendServer.ApiException {
        Accounts.Session session = accounts.requireSession(request);
        if (!session.initialized) {
            throw new BackendServer.ApiException(409, "SESSION_NOT_READY", "会话未初始化", null);
        }
        Accounts.User user = session.user;
        JsonArray favorites = user.data.has("favorites") ? user.data.getAsJsonArray("favorites") : new JsonArray();
        String mixes = request.param("mixes");
        if (mixes != null && !mixes.isBlank()) {
            favorites.addAll(JsonParser.parseString(mixes).getAsJsonArray());
        }
        user.data.add("favorites", favorites);
        String localTotal = request.param("localTotal");
        if (localTotal != null) {
            user.data.addProperty("listeningTotal",
                    (user.data.has("listeningTotal") ? user.data.get("listeningTotal").getAsLong() : 0L) + Long.parseLong(localTotal));
        }
        JsonObject data = new JsonObject();
        data.addProperty("favoriteCount", favorites.size());
        return data;
    }

    private JsonElement logout(BackendServer.Request request) throws BackendServer.ApiException {
        accounts.close(accounts.requireSession(request));
        return JsonNull.INSTANCE;
    }

    /** Signs [step] in: a new session, unless the account is deactivated or holds its devices already. */
    private JsonElement signIn(Pending step) throws BackendServer.ApiException {
        if (step.user.deactivated) {
            JsonObject data = new JsonObject();
            data.addProperty("reactivationToken", put(step));
            data.addProperty("mode", "reactivate");
            throw new BackendServer.ApiException(403, "ACCOUNT_DEACTIVATED", "账号已注销，可恢复后登录", data);
        }
        if (accounts.sessionsOf(step.user).size() >= Accounts.MAX_DEVICES) {
            JsonObject data = new JsonObject();
            data.addProperty("replaceToken", put(step));
            data.addProperty("expiresAt", step.expiresAt);
            data.addProperty("maxDevices", Accounts.MAX_DEVICES);
            JsonArray devices = new JsonArray();
            for (Accounts.Session session : accounts.sessionsOf(step.user)) {
                devices.add(device(session, false));
            }
            data.add("devices", devices);
            throw new BackendServer.ApiException(409, "DEVICE_LIMIT_EXCEEDED", "登录设备已达上限", data);
        }
        Accounts.Session session = accounts.open(step.user, step.deviceName, step.platform, step.loginMethod);
        JsonObject data = new JsonObject();
        data.addProperty("accessToken", session.token);
        data.addProperty("userId", step.user.id);
        data.addProperty("phone", step.user.phone);
        data.addProperty("loginMethod", step.loginMethod);
        return data;
    }

    static JsonObject device(Accounts.Session session, boolean current) {
        JsonObject device = new JsonObject();
        device.addProperty("sessionId", session.id);
        device.addProperty("displayName", session.deviceName);
        device.addProperty("platform", session.platform);
        device.addProperty("lastActiveAt", session.lastActiveAt);
        device.addProperty("isCurrent", current);
        return device;
    }

    static JsonObject profile(Accounts.User user) {
        JsonObject data = new JsonObject();
        data.addProperty("userId", user.id);
        data.addProperty("phone", user.phone);
        data.addProperty("nickname", user.nickname);
        data.addProperty("gender", user.gender);
        data.addProperty("birthday", user.birthday);
        data.addProperty("region", user.region);
        return data;
    }

    private String put(Pending step) {
        String token = UUID.randomUUID().toString();
        pending.put(token, step);
        return token;
    }

    private Pending take(String token, String expiredCode) throws BackendServer.ApiException {
        Pending step = token == null ? null : pending.remove(token);
        if (step == null || step.expiresAt < System.currentTimeMillis()) {
            throw new BackendServer.ApiException(400, expiredCode, "操作已过期，请重新登录", null);
        }
        return step;
    }

    private static String device(BackendServer.Request request) {
        String name = request.param("deviceName");
        return name == null || name.isBlank() ? "Android" : name;
    }

    private static String platform(BackendServer.Request request) {
        String platform = request.param("platform");
        return platform == null || platform.isBlank() ? "android" : platform;
    }
}
