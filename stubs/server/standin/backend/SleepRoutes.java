/*
 * Part of the stand-in backend (see BackendServer): the listening and sleep paths. Played time
 * arrives as play-progress events (one per event id, a resent event replaces the earlier one) and
 * makes the leaderboard: the listeners ranked by their seconds of today (daily) or of all time
 * (total), in pages. The sleep report: a user's nights (one per session id, a resent one replaces
 * the earlier) with their sound clips, the day's nights (with the week up to it: each day's count,
 * the average, the best and the worst night), the month's and the year's summaries, and a clip's
 * play URL (an unguessable address that serves the clip's WAV, as object storage would), each for
 * its owner only. A night belongs to the day it started.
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
    private final BackendServer server;
    /** Play progress by event id. */
    final Map<String, Progress> progress = new LinkedHashMap<>();
    /** Nights by session id, and clips by event id, each with its owner's id under "userId". */
    private final Map<String, JsonObject> nights = new LinkedHashMap<>();
    private final Map<String, JsonObject> clips = new LinkedHashMap<>();
    private final Map<String, byte[]> clipAudio = new LinkedHashMap<>();
    private final Map<String, String> clipPaths = new LinkedHashMap<>();

    private SleepRoutes(BackendServer server) {
        this.accounts = server.accounts;
        this.server = server;
    }

    static void install(BackendServer server) {
        SleepRoutes routes = new SleepRoutes(server);
        server.route("/api/listening/play-progress", routes::playProgress);
        server.route("/api/sleep/leaderboard", routes::leaderboard);
        server.route("/api/sleep/leaderboard/me", routes::leaderboardMe);
        server.route("/api/sleep/reports", routes::uploadNight);
        server.route("/api/sleep/audio-clips", routes::uploadClip);
        server.routePrefix("/api/sleep/audio-clips/", routes::clip);
        server.route("/api/sleep/reports/day", routes::day);
        server.route("/api/sleep/reports/month", routes::month);
        server.route("/api/sleep/reports/year", routes::year);
    }

    private JsonElement uploadNight(BackendServer.Request request) throws BackendServer.ApiException {
        Accounts.User user = accounts.requireUser(request);
        String id = required(request, "sessionId");
        Long.parseLong(required(request, "startTime"));
        Long.parseLong(required(request, "endTime"));
        JsonObject night = request.json().deepCopy();
        night.addProperty("userId", user.id);
        synchronized (nights) {
            JsonObject earlier = nights.get(id);
            if (earlier != null && !earlier.get("userId").getAsString().equals(user.id)) {
                throw new BackendServer.ApiException(403, "FORBIDDEN", "无权操作该记录", null);
            }
            nights.put(id, night);
        }
        JsonObject out = new JsonObject();
        out.addProperty("sessionId", id);
        return out;
    }

    private JsonElement uploadClip(BackendServer.Request request) throws BackendServer.ApiException {
        Accounts.User user = accounts.requireUser(request);
        String id = required(request, "eventId");
        byte[] audio;
        try {
            audio = java.util.Base64.getDecoder().decode(required(request, "audio"));
        } catch (IllegalArgumentException e) {
            throw new BackendServer.ApiException(400, "INVALID_AUDIO", "音频无效", null);
        }
        JsonObject clip = request.json().deepCopy();
        clip.remove("audio");
        clip.addProperty("userId", user.id);
        clip.addProperty("size", audio.length);
        synchronized (nights) {
            JsonObject earlier = clips.get(id);
            if (earlier != null && !earlier.get("userId").getAsString().equals(user.id)) {
                throw new BackendServer.ApiException(403, "FORBIDDEN", "无权操作该片段", null);
            }
            clips.put(id, clip);
            clipAudio.put(id, audio);
            String path = "/media/sleep-clips/" + java.util.UUID.randomUUID() + ".wav";
            clipPaths.put(id, path);
            server.file(path, "audio/wav", () -> audio);
        }
        JsonObject out = new JsonObject();
        out.addProperty("eventId", id);
        out.addProperty("objectKey", "clips/" + id + ".wav");
        return out;
    }

    /** GET /api/sleep/audio-clips/{id}/play-url: where the owner can fetch the clip. */
    private JsonElement clip(BackendServer.Request request) throws BackendServer.ApiException {
        Accounts.User user = accounts.requireUser(request);
        String rest = request.rest("/api/sleep/audio-clips/");
        if (!rest.endsWith("/play-url")) throw new BackendServer.ApiException(404, "NOT_FOUND", "no such path", null);
        String id = rest.substring(0, rest.length() - "/play-url".length());
        JsonObject clip;
        String path;
        synchronized (nights) {
            clip = clips.get(id);
            path = clipPaths.get(id);
        }
        if (clip == null || !clip.get("userId").getAsString().equals(user.id)) {
            throw new BackendServer.ApiException(404, "CLIP_NOT_FOUND", "片段不存在", null);
        }
        JsonObject out = new JsonObject();
        out.addProperty("url", server.baseUrl() + path);
        out.addProperty("expiresAt", Instant.now().plusSeconds(600).toString());
        return out;
    }

    private List<JsonObject> nightsOf(Accounts.User user) {
        List<JsonObject> out = new ArrayList<>();
        synchronized (nights) {
            for (JsonObject night : nights.values()) {
                if (night.get("userId").getAsString().equals(user.id)) out.add(night);
            }
        }
        out.sort((a, b) -> Long.compare(a.get("startTime").getAsLong(), b.get("startTime").getAsLong()));
        return out;
    }

    private static LocalDate dateOf(JsonObject night) {
        return Instant.ofEpochMilli(night.get("startTime").getAsLong()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** Count, average length and score of [list], with the nights themselves when [withNights]. */
    private static JsonObject summary(List<JsonObject> list, boolean withNights) {
        JsonObject out = new JsonObject();
        long seconds = 0;
        long score = 0;
        JsonArray items = new JsonArray();
        for (JsonObject night : list) {
            seconds += (night.get("endTime").getAsLong() - night.get("startTime").getAsLong()) / 1000;
            score += night.has("sleepScore") ? night.get("sleepScore").getAsLong() : 0;
            items.add(night);
        }
        out.addProperty("count", list.size());
        out.addProperty("averageSeconds", list.isEmpty() ? 0 : seconds / list.size());
        out.addProperty("averageScore", list.isEmpty() ? 0 : score / list.size());
        if (withNights) out.add("sessions", items);
        return out;
    }

    private JsonElement day(BackendServer.Request request) throws BackendServer.ApiException {
        Accounts.User user = accounts.requireUser(request);
        LocalDate date = LocalDate.parse(required(request, "date"));
        List<JsonObject> list = new ArrayList<>();
        List<JsonObject> week = new ArrayList<>();
        JsonArray trend = new JsonArray();
        for (JsonObject night : nightsOf(user)) {
            LocalDate day = dateOf(night);
            if (day.isAfter(date) || day.isBefore(date.minusDays(6))) continue;
            week.add(night);
            if (!day.equals(date)) continue;
            JsonObject withClips = night.deepCopy();
            JsonArray nightClips = new JsonArray();
            synchronized (nights) {
                for (JsonElement eventId : night.has("eventIds") ? night.getAsJsonArray("eventIds") : new JsonArray()) {
                    JsonObject clip = clips.get(eventId.getAsString());
                    if (clip != null && clip.get("userId").getAsString().equals(user.id)) nightClips.add(clip);
                }
            }
            withClips.add("clips", nightClips);
            list.add(withClips);
        }
        for (LocalDate day = date.minusDays(6); !day.isAfter(date); day = day.plusDays(1)) {
            List<JsonObject> ofDay = new ArrayList<>();
            for (JsonObject night : week) if (dateOf(night).equals(day)) ofDay.add(night);
            if (ofDay.isEmpty()) continue;
            JsonObject item = summary(ofDay, false);
            item.addProperty("date", day.toString());
            trend.add(item);
        }
        JsonObject out = summary(list, true);
        out.add("trend", trend);
        out.add("average", summary(week, false));
        week.sort((a, b) -> Long.compare(score(a), score(b)));
        if (!week.isEmpty()) {
            out.add("best", week.get(week.size() - 1));
            out.add("worst", week.get(0));
        }
        return out;
    }

    private static long score(JsonObject night) {
        return night.has("sleepScore") ? night.get("sleepScore").getAsLong() : 0;
    }

    private JsonElement month(BackendServer.Request request) throws BackendServer.ApiException {
        Accounts.User user = accounts.requireUser(request);
        String month = required(request, "month");
        JsonObject days = new JsonObject();
        List<JsonObject> all = new ArrayList<>();
        Map<String, List<JsonObject>> byDay = new java.util.TreeMap<>();
        for (JsonObject night : nightsOf(user)) {
            LocalDate date = dateOf(night);
            if (!date.toString().startsWith(month + "-")) continue;
            all.add(night);
            byDay.computeIfAbsent(date.toString(), k -> new ArrayList<>()).add(night);
        }
        byDay.forEach((day, list) -> days.add(day, summary(list, false)));
        JsonObject out = summary(all, false);
        out.addProperty("month", month);
        out.add("days", days);
        return out;
    }

    private JsonElement year(BackendServer.Request request) throws BackendServer.ApiException {
        Accounts.User user = accounts.requireUser(request);
        String year = required(request, "year");
        JsonObject months = new JsonObject();
        List<JsonObject> all = new ArrayList<>();
        Map<String, List<JsonObject>> byMonth = new java.util.TreeMap<>();
        for (JsonObject night : nightsOf(user)) {
            LocalDate date = dateOf(night);
            if (date.getYear() != Integer.parseInt(year)) continue;
            all.add(night);
            byMonth.computeIfAbsent(date.toString().substring(0, 7), k -> new ArrayList<>()).add(night);
        }
        byMonth.forEach((month, list) -> months.add(month, summary(list, false)));
        JsonObject out = summary(all, false);
        out.addProperty("year", year);
        out.add("months", months);
        return out;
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
