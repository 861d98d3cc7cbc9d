/*
 * Part of the stand-in backend (see BackendServer): the signed-in user's profile, device sessions
 * and account deletion (api/user/...). Each path answers for the account of the request's token;
 * another account's device is not found, and the current device is ended by logout, not removed.
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

final class ProfileRoutes {

    static final int MAX_NICKNAME = 24;

    private final Accounts accounts;

    private ProfileRoutes(Accounts accounts) {
        this.accounts = accounts;
    }

    static void install(BackendServer server) {
        ProfileRoutes routes = new ProfileRoutes(server.accounts);
        server.route("/api/user/info", routes::info);
        server.route("/api/user/profile/update", routes::update);
        server.route("/api/user/sessions", routes::sessions);
        server.route("/api/user/sessions/remove", routes::remove);
        server.route("/api/user/delete", routes::delete);
    }

    private JsonElement info(BackendServer.Request request) throws BackendServer.ApiException {
        return AccountRoutes.profile(accounts.requireUser(request));
    }

    private JsonElement update(BackendServer.Request request) throws BackendServer.ApiException {
        Accounts.User user = accounts.requireUser(request);
        String nickname = request.param("nickname");
        String gender = request.param("gender");
        String birthday = request.param("birthday");
        String region = request.param("region");
        if (nickname != null) {
            String name = nickname.trim();
            if (name.length() < 2 || name.length() > MAX_NICKNAME) {
                throw new BackendServer.ApiException(400, "INVALID_NICKNAME", "昵称需为2到24个字符", null);
            }
            user.nickname = name;
        }
        if (gender != null) {
            int value = Integer.parseInt(gender);
            if (value < 0 || value > 2) throw new BackendServer.ApiException(400, "INVALID_GENDER", "性别无效", null);
            user.gender = value;
        }
        if (birthday != null) {
            if (!birthday.isEmpty() && !birthday.matches("\\d{4}-\\d{2}-\\d{2}")) {
                throw new BackendServer.ApiException(400, "INVALID_BIRTHDAY", "生日格式错误", null);
            }
            user.birthday = birthday;
        }
        if (region != null) user.region = region;
        return AccountRoutes.profile(user);
    }

    private JsonElement sessions(BackendServer.Request request) throws BackendServer.ApiException {
        Accounts.Session current = accounts.requireSession(request);
        JsonArray items = new JsonArray();
        for (Accounts.Session session : accounts.sessionsOf(current.user)) {
            items.add(AccountRoutes.device(session, session == current));
        }
        JsonObject data = new JsonObject();
        data.addProperty("total", items.size());
        data.add("items", items);
        return data;
    }

    private JsonElement remove(BackendServer.Request request) throws BackendServer.ApiException {
        Accounts.Session current = accounts.requireSession(request);
        Accounts.Session session = accounts.sessionById(current.user, String.valueOf(request.param("sessionId")));
        if (session == null) throw new BackendServer.ApiException(404, "DEVICE_SESSION_NOT_FOUND", "设备不存在", null);
        if (session == current) {
            throw new BackendServer.ApiException(400, "CANNOT_REMOVE_CURRENT_SESSION", "不能移除当前设备", null);
        }
        accounts.close(session);
        return JsonNull.INSTANCE;
    }

    private JsonElement delete(BackendServer.Request request) throws BackendServer.ApiException {
        accounts.delete(accounts.requireUser(request));
        return JsonNull.INSTANCE;
    }
}
