/*
 * Part of the stand-in backend (see BackendServer): the invitation campaign (api/referral/...).
 * The campaign runs for CAMPAIGN_DAYS from the server's start; a signed-in user gets an invitation
 * code of their own.
 */
package standin.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class ReferralRoutes {

    static final long CAMPAIGN_DAYS = 30;

    private ReferralRoutes() {
    }

    static void install(BackendServer server) {
        long endsAt = System.currentTimeMillis() + CAMPAIGN_DAYS * 24 * 3600_000L;
        server.route("/api/referral/summary", request -> summary(server.accounts.sessionOf(request), endsAt));
    }

    private static JsonElement summary(Accounts.Session session, long endsAt) {
        JsonObject data = new JsonObject();
        data.addProperty("enabled", true);
        data.addProperty("expiresAt", endsAt);
        if (session != null) data.addProperty("code", "CS" + session.user.id);
        return data;
    }
}
