/*
 * Part of the stand-in backend (see BackendServer): the accounts that every feature shares, in
 * memory. A user signs in with a phone and an SMS code (the code is printed on the console, as an
 * SMS gateway would deliver it), or with WeChat; each sign-in opens a device session with its own
 * token, up to MAX_DEVICES sessions per account.
 */
package standin.backend;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Accounts {

    public static final int MAX_DEVICES = 2;
    static final long CODE_LIFETIME_MS = 5 * 60_000L;

    public static final class User {
        public final String id;
        public String phone;
        public String wechatOpenId;
        public String nickname = "";
        public int gender;
        public String birthday = "";
        public String region = "";
        public boolean deactivated;
        public final JsonObject data = new JsonObject();

        User(String id) {
            this.id = id;
        }
    }

    public static final class Session {
        public final String id = UUID.randomUUID().toString();
        public final String token = UUID.randomUUID().toString().replace("-", "");
        public final User user;
        public final String deviceName;
        public final String platform;
        public final String loginMethod;
        public long lastActiveAt = System.currentTimeMillis();
        /** Set by the init-user call, which the app makes before its other signed calls. */
        public boolean initialized;

        Session(User user, String deviceName, String platform, String loginMethod) {
            this.user = user;
            this.deviceName = deviceName;
            this.platform = platform;
            this.loginMethod = loginMethod;
        }
    }

    private static final class Code {
        final String value;
        final long expiresAt;

        Code(String value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Code> codes = new ConcurrentHashMap<>();
    private int nextUser = 10001;

    /** Makes a new code for [phone], "delivers" it on the console and returns it. */
    public String sendCode(String phone) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(phone, new Code(code, System.currentTimeMillis() + CODE_LIFETIME_MS));
        System.out.println("[sms] code for " + phone + ": " + code);
        return code;
    }

    /** The code last sent to [phone] (what the user reads off the SMS), or null. */
    public String lastCode(String phone) {
        Code code = codes.get(phone);
        return code == null ? null : code.value;
    }

    /** Checks and uses up [code] for [phone]. */
    public void checkCode(String phone, String code) throws BackendServer.ApiException {
        Code sent = codes.get(phone);
        if (sent == null || !sent.value.equals(code)) {
            throw new BackendServer.ApiException(400, "INVALID_VERIFY_CODE", "验证码错误", null);
        }
        if (sent.expiresAt < System.currentTimeMillis()) {
            throw new BackendServer.ApiException(400, "VERIFY_CODE_EXPIRED", "验证码已过期", null);
        }
        codes.remove(phone);
    }

    /** Lets the code sent to [phone] run out, as time would. */
    public void expireCode(String phone) {
        Code sent = codes.get(phone);
        if (sent != null) codes.put(phone, new Code(sent.value, 0L));
    }

    public synchronized User userByPhone(String phone, boolean create) {
        for (User user : users.values()) {
            if (phone.equals(user.phone)) return user;
        }
        if (!create) return null;
        User user = new User(String.valueOf(nextUser++));
        user.phone = phone;
        user.nickname = "用户" + phone.substring(Math.max(0, phone.length() - 4));
        users.put(user.id, user);
        return user;
    }

    public synchronized User userByWechat(String openId, boolean create) {
        for (User user : users.values()) {
            if (openId.equals(user.wechatOpenId)) return user;
        }
        if (!create) return null;
        User user = new User(String.valueOf(nextUser++));
        user.wechatOpenId = openId;
        users.put(user.id, user);
        return user;
    }

    public User user(String id) {
        return users.get(id);
    }

    public void delete(User user) {
        users.remove(user.id);
        sessions.values().removeIf(session -> session.user == user);
    }

    public List<Session> sessionsOf(User user) {
        List<Session> out = new ArrayList<>();
        for (Session session : sessions.values()) {
            if (session.user == user) out.add(session);
        }
        out.sort((a, b) -> Long.compare(b.lastActiveAt, a.lastActiveAt));
        return out;
    }

    /** Opens a device session for [user]; the caller checks the device limit first. */
    public Session open(User user, String deviceName, String platform, String loginMethod) {
        Session session = new Session(user, deviceName, platform, loginMethod);
        sessions.put(session.token, session);
        return session;
    }

    public void close(Session session) {
        sessions.remove(session.token);
    }

    public Session sessionById(User user, String sessionId) {
        for (Session session : sessionsOf(user)) {
            if (session.id.equals(sessionId)) return session;
        }
        return null;
    }

    /** The session whose token the request carries ("Bearer <token>" or the bare token), or null. */
    public Session sessionOf(BackendServer.Request request) {
        String header = request.header("Authorization");
        if (header == null || header.isBlank()) return null;
        String token = header.startsWith("Bearer ") ? header.substring(7).trim() : header.trim();
        Session session = sessions.get(token);
        if (session != null) session.lastActiveAt = System.currentTimeMillis();
        return session;
    }

    /** The signed-in session of the request; a missing or ended one answers 401. */
    public Session requireSession(BackendServer.Request request) throws BackendServer.ApiException {
        Session session = sessionOf(request);
        if (session == null) throw new BackendServer.ApiException(401, "UNAUTHORIZED", "登录已过期，请重新登录", null);
        return session;
    }

    public User requireUser(BackendServer.Request request) throws BackendServer.ApiException {
        return requireSession(request).user;
    }
}
