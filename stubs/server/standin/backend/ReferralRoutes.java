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
    /** Per server: each bound invitee's inviter, each bind request's invitee, and the live candidate tokens. */
    private static final Map<BackendServer, Map<String, String>> BOUND = new ConcurrentHashMap<>();
    private static final Map<BackendServer, Map<String, String>> BIND_REQUESTS = new ConcurrentHashMap<>();
    private static final Map<BackendServer, Map<String, long[]>> TOKENS = new ConcurrentHashMap<>();
    static final long TOKEN_LIFETIME_MS = 10 * 60_000L;
    static final long LINK_LIFETIME_MS = 7 * 24 * 3600_000L;

    private ReferralRoutes() {
    }

    static Map<String, String> enrolled(BackendServer server) {
        return ENROLLED.computeIfAbsent(server, s -> new ConcurrentHashMap<>());
    }

    /** Enrols [user] (once) and gives their invitation code. */
    public static String enroll(BackendServer server, Accounts.User user) {
        map(LABELS, server).put(user.id, mask(user.phone));
        return enrolled(server).computeIfAbsent(user.id, id -> "CS" + id);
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
            data.addProperty("bound", map(BOUND, server).containsKey(session.user.id));
            data.addProperty("displayName", session.user.nickname.isEmpty() ? mask(session.user.phone) : session.user.nickname);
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
        server.route("/api/referral/rewards", request -> page(server, request, rewards(server, server.accounts.requireUser(request).id)));
        server.route("/api/referral/invitees", request -> page(server, request, invitees(server, server.accounts.requireUser(request).id)));
        server.route("/api/referral/eligibility", request -> {
            String userId = server.accounts.requireUser(request).id;
            boolean bound = map(BOUND, server).containsKey(userId);
            JsonObject data = new JsonObject();
            data.addProperty("eligible", !bound);
            if (bound) {
                data.addProperty("reason", "ALREADY_BOUND");
                data.addProperty("boundStatus", "BOUND");
            }
            return data;
        });
        server.route("/api/referral/candidate", request -> {
            String userId = server.accounts.requireUser(request).id;
            String inviter = inviterOf(server, request.param("code"));
            JsonObject data = new JsonObject();
            data.addProperty("candidateId", inviter);
            String reason = inviter.equals(userId) ? "SELF_INVITE" : map(BOUND, server).containsKey(userId) ? "ALREADY_BOUND" : null;
            data.addProperty("eligible", reason == null);
            if (reason != null) data.addProperty("reason", reason);
            String token = java.util.UUID.randomUUID().toString();
            long expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
            TOKENS.computeIfAbsent(server, k -> new ConcurrentHashMap<>()).put(token, new long[]{expiresAt});
            map(BOUND_TOKENS, server).put(token, inviter + "/" + userId);
            data.addProperty("token", token);
            data.addProperty("tokenExpiresAt", expiresAt);
            data.addProperty("label", map(LABELS, server).getOrDefault(inviter, "好友"));
            return data;
        });
        server.route("/api/referral/bind", request -> {
            String userId = server.accounts.requireUser(request).id;
            String requestId = request.param("requestId");
            String inviter = inviterOf(server, request.param("code"));
            if (requestId == null) throw new BackendServer.ApiException(400, "BAD_REQUEST", "requestId is required", null);
            boolean newlyBound = false;
            synchronized (ReferralRoutes.class) {
                String done = map(BIND_REQUESTS, server).get(requestId);
                if (done == null) {
                    newlyBound = true;
                    String token = request.param("token");
                    long[] live = token == null ? null : TOKENS.computeIfAbsent(server, k -> new ConcurrentHashMap<>()).get(token);
                    if (live == null || live[0] < System.currentTimeMillis()
                            || !(inviter + "/" + userId).equals(map(BOUND_TOKENS, server).get(token))
                            || !inviter.equals(request.param("candidateId"))) {
                        throw new BackendServer.ApiException(409, "CANDIDATE_EXPIRED", "邀请码查询已过期，请重新查询", null);
                    }
                    if (inviter.equals(userId)) throw new BackendServer.ApiException(409, "SELF_INVITE", "不能填写自己的邀请码", null);
                    if (map(BOUND, server).containsKey(userId)) throw new BackendServer.ApiException(409, "ALREADY_BOUND", "你已经填写过邀请码", null);
                    map(BOUND, server).put(userId, inviter);
                    map(BIND_REQUESTS, server).put(requestId, userId);
                    setInvited(server, inviter, invited(server, inviter) + 1);
                }
            }
            JsonObject data = new JsonObject();
            data.addProperty("id", requestId);
            data.addProperty("status", "BOUND");
            data.addProperty("newlyBound", newlyBound);
            return data;
        });
        server.route("/api/referral/enroll", request -> {
            Accounts.Session session = server.accounts.requireSession(request);
            if (!"POST".equals(request.method) || request.param("requestId") == null) {
                throw new BackendServer.ApiException(400, "BAD_REQUEST", "requestId is required", null);
            }
            if (System.currentTimeMillis() > endsAt) throw new BackendServer.ApiException(409, "CAMPAIGN_ENDED", "活动已结束", null);
            enroll(server, session.user);
            return summary(server, session, endsAt);
        });
        server.route("/api/referral/rewards/summary", request -> {
            int total = rewards(server, server.accounts.requireUser(request).id).size();
            JsonObject data = new JsonObject();
            data.addProperty("total", total);
            int size = PAGE_SIZES.getOrDefault(server, PAGE_SIZE);
            data.addProperty("pages", (total + size - 1) / size);
            return data;
        });
        // A share link for the user's own code: it lives LINK_LIFETIME_MS, and not past the campaign.
        server.route("/api/referral/link", request -> {
            Accounts.Session session = server.accounts.requireSession(request);
            String code = enrolled(server).get(session.user.id);
            if (!"POST".equals(request.method)) throw new BackendServer.ApiException(400, "BAD_REQUEST", "POST only", null);
            if (code == null || !code.equalsIgnoreCase(String.valueOf(request.param("code")))) {
                throw new BackendServer.ApiException(409, "NOT_ENROLLED", "请先参加活动", null);
            }
            long now = System.currentTimeMillis();
            if (now > endsAt) throw new BackendServer.ApiException(409, "CAMPAIGN_ENDED", "活动已结束", null);
            JsonObject data = new JsonObject();
            data.addProperty("id", java.util.UUID.randomUUID().toString());
            data.addProperty("ownerId", session.user.id);
            data.addProperty("url", server.baseUrl() + "/invite?code=" + code);
            data.addProperty("expiresAt", Math.min(endsAt, now + LINK_LIFETIME_MS));
            return data;
        });
    }

    static final int PAGE_SIZE = 10;
    private static final Map<BackendServer, Integer> PAGE_SIZES = new ConcurrentHashMap<>();

    /** Sets how many records a page of [server] holds (PAGE_SIZE unless set). */
    public static void setPageSize(BackendServer server, int size) {
        PAGE_SIZES.put(server, size);
    }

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
    private static JsonObject page(BackendServer server, BackendServer.Request request, JsonArray all) throws BackendServer.ApiException {
        int size = PAGE_SIZES.getOrDefault(server, PAGE_SIZE);
        String cursor = request.param("cursor");
        int from;
        try {
            from = cursor == null ? 0 : Integer.parseInt(cursor);
        } catch (NumberFormatException e) {
            throw new BackendServer.ApiException(400, "BAD_CURSOR", "bad cursor", null);
        }
        JsonArray items = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + size); i++) items.add(all.get(i));
        JsonObject data = new JsonObject();
        data.add("items", items);
        if (from + size < all.size()) data.addProperty("nextCursor", String.valueOf(from + size));
        return data;
    }

    private static final Map<BackendServer, Map<String, String>> BOUND_TOKENS = new ConcurrentHashMap<>();
    private static final Map<BackendServer, Map<String, String>> LABELS = new ConcurrentHashMap<>();

    private static Map<String, String> map(Map<BackendServer, Map<String, String>> maps, BackendServer server) {
        return maps.computeIfAbsent(server, k -> new ConcurrentHashMap<>());
    }

    /** The enrolled user whose code [code] is; an unknown code answers 404. */
    private static String inviterOf(BackendServer server, String code) throws BackendServer.ApiException {
        for (Map.Entry<String, String> entry : enrolled(server).entrySet()) {
            if (entry.getValue().equalsIgnoreCase(code == null ? "" : code.trim())) return entry.getKey();
        }
        throw new BackendServer.ApiException(404, "INVALID_CODE", "邀请码不存在", null);
    }

    private static String mask(String phone) {
        return phone == null || phone.length() < 7 ? "好友" : phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /** How many friends [userId] has invited. */
    public static int invitedCount(BackendServer server, String userId) {
        return invited(server, userId);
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
