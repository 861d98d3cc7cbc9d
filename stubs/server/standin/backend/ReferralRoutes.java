/*
 * Part of the stand-in backend (see BackendServer): the invitation campaign (api/referral/...).
 * The campaign runs for CAMPAIGN_DAYS from the server's start; a signed-in user who enrols gets an
 * invitation code of their own (one enrolment a user, whatever the request is retried as).
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ReferralRoutes {

    static final long CAMPAIGN_DAYS = 30;
    /** Invitations needed for each milestone, and the membership days it gives. */
    static final int[][] MILESTONES = {{1, 7}, {3, 30}, {10, 365}};

    /** Per server: the users enrolled (user id to their code) and how many each has invited. */
    private static final Map<BackendServer, Map<String, String>> ENROLLED = new ConcurrentHashMap<>();
    private static final Map<BackendServer, Map<String, Integer>> INVITED = new ConcurrentHashMap<>();

    private ReferralRoutes() {
    }

    static Map<String, String> enrolled(BackendServer server) {
        return ENROLLED.computeIfAbsent(server, s -> new ConcurrentHashMap<>());
    }

    /** Records that [userId] has invited [count] friends (the invitee's side is not part of this stand-in yet). */
    public static void setInvited(BackendServer server, String userId, int count) {
        INVITED.computeIfAbsent(server, s -> new ConcurrentHashMap<>()).put(userId, count);
    }

    static void install(BackendServer server) {
        long endsAt = System.currentTimeMillis() + CAMPAIGN_DAYS * 24 * 3600_000L;
        server.route("/api/referral/summary", request -> summary(server, server.accounts.sessionOf(request), endsAt));
        server.route("/api/referral/details", request -> {
            Accounts.Session session = server.accounts.requireSession(request);
            JsonObject data = new JsonObject();
            data.add("summary", summary(server, session, endsAt));
            data.addProperty("enrolled", enrolled(server).containsKey(session.user.id));
            JsonObject stats = new JsonObject();
            stats.addProperty("count", invited(server, session.user.id));
            data.add("stats", stats);
            return data;
        });
        server.route("/api/referral/milestones", request -> {
            int count = Integer.parseInt(request.param("count"));
            JsonArray items = new JsonArray();
            for (int[] step : MILESTONES) {
                JsonObject item = new JsonObject();
                item.addProperty("count", step[0]);
                item.addProperty("rewardDays", step[1]);
                item.addProperty("reached", count >= step[0]);
                items.add(item);
            }
            JsonObject data = new JsonObject();
            data.add("items", items);
            return data;
        });
        server.route("/api/referral/rewards", request -> page(request, rewards(server, server.accounts.requireUser(request).id)));
        server.route("/api/referral/invitees", request -> page(request, invitees(server, server.accounts.requireUser(request).id)));
        server.route("/api/referral/enroll", request -> {
            Accounts.Session session = server.accounts.requireSession(request);
            if (!"POST".equals(request.method) || request.param("requestId") == null) {
                throw new BackendServer.ApiException(400, "BAD_REQUEST", "requestId is required", null);
            }
            if (System.currentTimeMillis() > endsAt) throw new BackendServer.ApiException(409, "CAMPAIGN_ENDED", "活动已结束", null);
            enrolled(server).putIfAbsent(session.user.id, "CS" + session.user.id);
            return summary(server, session, endsAt);
        });
    }

    static final int PAGE_SIZE = 10;

    /** The friends [userId] invited, newest first. */
    private static JsonArray invitees(BackendServer server, String userId) {
        JsonArray items = new JsonArray();
        for (int i = invited(server, userId); i >= 1; i--) {
            JsonObject item = new JsonObject();
            item.addProperty("inviteeId", userId + "-" + i);
            item.addProperty("name", "好友 " + i);
            items.add(item);
        }
        return items;
    }

    /** One reward for each milestone [userId] has reached. */
    private static JsonArray rewards(BackendServer server, String userId) {
        JsonArray items = new JsonArray();
        int count = invited(server, userId);
        for (int[] step : MILESTONES) {
            if (count < step[0]) continue;
            JsonObject item = new JsonObject();
            item.addProperty("rewardId", userId + "-m" + step[0]);
            item.addProperty("title", "邀请 " + step[0] + " 位好友");
            item.addProperty("days", step[1]);
            items.add(item);
        }
        return items;
    }

    /** The page of [all] that starts at the request's cursor (an index), with the next page's cursor. */
    private static JsonObject page(BackendServer.Request request, JsonArray all) throws BackendServer.ApiException {
        String cursor = request.param("cursor");
        int from;
        try {
            from = cursor == null ? 0 : Integer.parseInt(cursor);
        } catch (NumberFormatException e) {
            throw new BackendServer.ApiException(400, "BAD_CURSOR", "bad cursor", null);
        }
        JsonArray items = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + PAGE_SIZE); i++) items.add(all.get(i));
        JsonObject data = new JsonObject();
        data.add("items", items);
        if (from + PAGE_SIZE < all.size()) data.addProperty("nextCursor", String.valueOf(from + PAGE_SIZE));
        return data;
    }

    private static int invited(BackendServer server, String userId) {
        return INVITED.computeIfAbsent(server, s -> new ConcurrentHashMap<>()).getOrDefault(userId, 0);
    }

    private static JsonObject summary(BackendServer server, Accounts.Session session, long endsAt) {
        JsonObject data = new JsonObject();
        data.addProperty("enabled", true);
        data.addProperty("expiresAt", endsAt);
        data.addProperty("rewardsEnabled", true);
        if (session != null) {
            String code = enrolled(server).get(session.user.id);
            if (code != null) data.addProperty("code", code);
            data.addProperty("count", invited(server, session.user.id));
        }
        return data;
    }
}
