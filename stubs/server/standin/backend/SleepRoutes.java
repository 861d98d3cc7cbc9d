/*
 * Part of the stand-in backend (see BackendServer): the listening and sleep paths. Played time
 * arrives as play-progress events (one per event id, a resent event replaces the earlier one) and
 * makes the leaderboard: the listeners ranked by their seconds of today (daily) or of all time
 * (total), in pages.
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SleepRoutes {

    /** One play-progress event as the app sent it. */
    static final class Progress {
        final String userId;
        final String startedAt;
        final long seconds;

        Progress(String userId, String startedAt, long seconds) {
            this.userId = userId;
            this.startedAt = startedAt;
            this.seconds = seconds;
        }
    }

    private final Accounts accounts;
    /** Play progress by event id. */
    final Map<String, Progress> progress = new LinkedHashMap<>();

    private SleepRoutes(Accounts accounts) {
        this.accounts = accounts;
    }

    static void install(BackendServer server) {
        SleepRoutes routes = new SleepRoutes(server.accounts);
        server.route("/api/listening/play-progress", routes::playProgress);
        server.route("/api/sleep/leaderboard", routes::leaderboard);
        server.route("/api/sleep/leaderboard/me", routes::leaderboardMe);
    }

    private static String required(BackendServer.Request request, String name) throws BackendServer.ApiException {
        String value = request.param(name);
        if (value == null || value.isBlank()) throw new BackendServer.ApiException(400, "INVALID_PARAM", "缺少参数 " + name, null);
        return value;
    }

    private JsonElement playProgress(BackendServer.Request request) throws BackendServer.ApiException {
        Accounts.User user = accounts.user(String.valueOf(request.param("userId")));
        if (user == null) throw new BackendServer.ApiException(401, "UNAUTHORIZED", "登录已过期，请重新登录", null);
        String eventId = required(request, "eventId");
        String startedAt = required(request, "startedAt");
        Instant.parse(startedAt);
        long seconds = Long.parseLong(required(request, "effectiveSeconds"));
        if (seconds < 0) throw new BackendServer.ApiException(400, "INVALID_PARAM", "时长无效", null);
        synchronized (progress) {
            progress.put(eventId, new Progress(user.id, startedAt, seconds));
        }
        JsonObject out = new JsonObject();
        out.addProperty("eventId", eventId);
        return out;
    }

    /** Listeners with their seconds, most first; [today] counts only events started today. */
    private List<Map.Entry<String, Long>> ranking(boolean today) {
        LocalDate date = LocalDate.now(ZoneId.systemDefault());
        Map<String, Long> seconds = new LinkedHashMap<>();
        synchronized (progress) {
            for (Progress p : progress.values()) {
                if (today && !Instant.parse(p.startedAt).atZone(ZoneId.systemDefault()).toLocalDate().equals(date)) continue;
                seconds.merge(p.userId, p.seconds, Long::sum);
            }
        }
        List<Map.Entry<String, Long>> list = new ArrayList<>(seconds.entrySet());
        list.removeIf(e -> e.getValue() <= 0);
        list.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        return list;
    }

    private JsonElement leaderboard(BackendServer.Request request) throws BackendServer.ApiException {
        Accounts.User user = accounts.requireUser(request);
        String type = required(request, "type");
        if (!type.equals("daily") && !type.equals("total")) throw new BackendServer.ApiException(400, "INVALID_PARAM", "榜单类型无效", null);
        int limit = Math.max(1, Math.min(100, Integer.parseInt(required(request, "limit"))));
        int page = Math.max(1, Integer.parseInt(required(request, "page")));
        List<Map.Entry<String, Long>> ranking = ranking(type.equals("daily"));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(ranking.size(), page * limit); i++) {
            Accounts.User listener = accounts.user(ranking.get(i).getKey());
            JsonObject row = new JsonObject();
            row.addProperty("rank", i + 1);
            row.addProperty("userId", ranking.get(i).getKey());
            row.addProperty("name", listener == null ? "" : listener.nickname);
            row.addProperty("totalSeconds", ranking.get(i).getValue());
            list.add(row);
        }
        JsonObject current = new JsonObject();
        int rank = 0;
        long mine = 0;
        for (int i = 0; i < ranking.size(); i++) {
            if (ranking.get(i).getKey().equals(user.id)) {
                rank = i + 1;
                mine = ranking.get(i).getValue();
            }
        }
        current.addProperty("isOnList", rank > 0 && rank <= page * limit);
        if (rank > 0) current.addProperty("rank", rank);
        current.addProperty("totalSeconds", mine);
        JsonObject period = new JsonObject();
        period.addProperty("type", type);
        LocalDate date = LocalDate.now(ZoneId.systemDefault());
        if (type.equals("daily")) {
            period.addProperty("sleepDate", date.toString());
            period.addProperty("startAt", date.atStartOfDay(ZoneId.systemDefault()).toInstant().toString());
            period.addProperty("endAt", date.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toString());
        }
        JsonObject out = new JsonObject();
        out.add("list", list);
        out.add("currentUser", current);
        out.add("period", period);
        return out;
    }

    /** A listener's name and place on the total board (0 when not on it). */
    private JsonElement leaderboardMe(BackendServer.Request request) throws BackendServer.ApiException {
        Accounts.User user = accounts.user(String.valueOf(request.param("userId")));
        if (user == null) throw new BackendServer.ApiException(404, "USER_NOT_FOUND", "用户不存在", null);
        List<Map.Entry<String, Long>> ranking = ranking(false);
        int rank = 0;
        for (int i = 0; i < ranking.size(); i++) {
            if (ranking.get(i).getKey().equals(user.id)) rank = i + 1;
        }
        JsonObject out = new JsonObject();
        out.addProperty("firstName", user.nickname);
        out.addProperty("lastName", "");
        out.addProperty("rank", rank);
        return out;
    }
}
