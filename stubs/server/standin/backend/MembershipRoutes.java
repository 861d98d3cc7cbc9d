/*
 * Part of the stand-in backend (see BackendServer): the membership paths (api/membership/...).
 * Payment is a billing service that can't be had here: every order stays unpaid, so no account
 * becomes a member through the app. What the server does when the billing service reports an
 * order paid (billingPaid) has no path: only a test (src/test/java/standin/backend/TestBilling.kt)
 * plays such a report. Orders, entitlements, subscriptions and gift popups belong to
 * the signed-in user; another user's order answers ORDER_NOT_FOUND.
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MembershipRoutes {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final String[] FEATURES = {"fullSleepReport", "detailedSleepRecords", "trendReports",
            "sleepStageChart", "sleepEventDetails", "recordingPlayback", "advancedMixing", "favoritesAndRecent",
            "allAudioLibrary", "customMonitoringReminder", "adFree", "iosHealthSync", "lifetimeHistoryReport",
            "newFeaturePriority"};
    private static final Map<BackendServer, MembershipRoutes> INSTALLED = new ConcurrentHashMap<>();

    /** A product on sale: tier, kind, months (0 for lifetime), price and whether it renews itself. */
    private static final class Product {
        final String id, tier, type, title;
        final int months, priceCents, sortOrder;
        final boolean autoRenew;

        Product(String id, String tier, String type, String title, int months, int priceCents, boolean autoRenew, int sortOrder) {
            this.id = id; this.tier = tier; this.type = type; this.title = title; this.months = months;
            this.priceCents = priceCents; this.autoRenew = autoRenew; this.sortOrder = sortOrder;
        }
    }

    private static final class Order {
        final String id = "MO" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        final String userId;
        final Product product;
        final String channel;
        final long createdAt = System.currentTimeMillis();
        String status = "created";
        Long paidAt;

        Order(String userId, Product product, String channel) {
            this.userId = userId; this.product = product; this.channel = channel;
        }
    }

    /** What an account holds: its tier and expiry, and an auto-renew subscription if it bought one. */
    private static final class Membership {
        String tier = "free";
        Long expiresAt;
        String subscriptionId, subscriptionStatus, subscriptionChannel, subscriptionProduct;
        Long periodStart, canceledAt;
    }

    private static final class Gift {
        final String key = "gift-" + UUID.randomUUID();
        final String title, content;
        boolean acknowledged;

        Gift(String title, String content) {
            this.title = title; this.content = content;
        }
    }

    private final Accounts accounts;
    private final Map<String, Product> products = new java.util.LinkedHashMap<>();
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final Map<String, Membership> memberships = new ConcurrentHashMap<>();
    private final Map<String, Gift> gifts = new ConcurrentHashMap<>();

    private MembershipRoutes(Accounts accounts) {
        this.accounts = accounts;
        add(new Product("pro_month", "pro", "duration", "月度会员", 1, 1800, false, 3));
        add(new Product("pro_quarter", "pro", "duration", "季度会员", 3, 4500, false, 2));
        add(new Product("pro_year", "pro", "duration", "年度会员", 12, 12800, false, 1));
        add(new Product("pro_month_auto", "pro", "duration", "连续包月", 1, 1500, true, 4));
        add(new Product("lifetime", "lifetime", "lifetime", "终身会员", 0, 29800, false, 0));
    }

    private void add(Product product) {
        products.put(product.id, product);
    }

    static void install(BackendServer server) {
        MembershipRoutes routes = new MembershipRoutes(server.accounts);
        INSTALLED.put(server, routes);
        server.route("/api/membership/products", routes::products);
        server.route("/api/membership/status", r -> routes.entitlement(routes.accounts.requireUser(r).id));
        server.route("/api/membership/orders", routes::createOrder);
        server.routePrefix("/api/membership/orders/", routes::order);
        server.route("/api/membership/subscription/cancel", routes::cancelSubscription);
        server.route("/api/membership/gift-popup", routes::giftPopup);
        server.route("/api/membership/gift-popup/ack", routes::acknowledgeGift);
    }

    /** The membership routes of [server], for tests. */
    public static MembershipRoutes of(BackendServer server) {
        return INSTALLED.get(server);
    }

    /** The billing service reported [orderId] paid: the account gets what it bought. No path leads here. */
    synchronized void billingPaid(String orderId) {
        Order order = orders.get(orderId);
        if (order == null || order.status.equals("paid")) return;
        long now = System.currentTimeMillis();
        order.status = "paid";
        order.paidAt = now;
        Membership m = membership(order.userId);
        if (order.product.tier.equals("lifetime")) {
            m.tier = "lifetime";
            m.expiresAt = null;
        } else if (!m.tier.equals("lifetime")) {
            m.tier = "pro";
            m.expiresAt = Math.max(now, m.expiresAt == null ? 0 : m.expiresAt) + order.product.months * 30L * DAY_MS;
        }
        if (order.product.autoRenew) {
            m.subscriptionId = "SUB" + order.id;
            m.subscriptionStatus = "active";
            m.subscriptionChannel = order.channel;
            m.subscriptionProduct = order.product.id;
            m.periodStart = now;
            m.canceledAt = null;
        }
    }

    /** For tests: the server has a gift popup for the user [userId]. */
    public String offerGift(String userId, String title, String content) {
        Gift gift = new Gift(title, content);
        gifts.put(userId, gift);
        return gift.key;
    }

    public boolean giftAcknowledged(String userId) {
        Gift gift = gifts.get(userId);
        return gift != null && gift.acknowledged;
    }

    /** Whether [userId] is a member now (for the mix square's access tiers). */
    public boolean isMember(String userId) {
        return !"free".equals(entitlement(userId).get("tier").getAsString());
    }

    private Membership membership(String userId) {
        return memberships.computeIfAbsent(userId, id -> new Membership());
    }

    private synchronized JsonObject entitlement(String userId) {
        Membership m = membership(userId);
        long now = System.currentTimeMillis();
        boolean lifetime = m.tier.equals("lifetime");
        boolean active = lifetime || (m.tier.equals("pro") && m.expiresAt != null && m.expiresAt > now);
        boolean renewing = "active".equals(m.subscriptionStatus);
        JsonObject e = new JsonObject();
        e.addProperty("tier", active ? m.tier : "free");
        if (m.expiresAt != null) e.addProperty("expiresAt", m.expiresAt);
        e.addProperty("isLifetime", lifetime);
        e.addProperty("entitlementSource", active ? "purchase" : null);
        e.addProperty("autoRenewEnabled", renewing);
        e.addProperty("subscriptionStatus", m.subscriptionStatus);
        e.addProperty("subscriptionPayChannel", m.subscriptionChannel);
        // A WeChat subscription means the account signed WeChat's withholding.
        e.addProperty("wechatWithholdingAvailable", "wechat_app".equals(m.subscriptionChannel));
        e.addProperty("subscriptionManagementVisible", true);
        e.addProperty("canCancelAutoRenew", renewing);
        JsonObject features = new JsonObject();
        for (String feature : FEATURES) features.addProperty(feature, active);
        e.add("features", features);
        e.addProperty("serverTimeMs", now);
        return e;
    }

    private JsonElement products(BackendServer.Request request) throws BackendServer.ApiException {
        String auth = request.header("Authorization");
        JsonObject data = new JsonObject();
        JsonArray list = new JsonArray();
        for (Product p : products.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("productId", p.id);
            o.addProperty("tier", p.tier);
            o.addProperty("productType", p.type);
            o.addProperty("title", p.title);
            o.addProperty("priceCents", p.priceCents);
            o.addProperty("currentPriceCents", p.priceCents);
            o.addProperty("currency", "CNY");
            if (p.months > 0) o.addProperty("durationMonths", p.months);
            o.addProperty("autoRenew", p.autoRenew);
            o.addProperty("available", true);
            o.addProperty("sortOrder", p.sortOrder);
            JsonArray channels = new JsonArray();
            channels.add("wechat_app");
            channels.add("alipay_app");
            o.add("paymentChannels", channels);
            list.add(o);
        }
        data.add("products", list);
        boolean signedIn = auth != null && !auth.isBlank();
        JsonObject entitlement = signedIn ? entitlement(accounts.requireUser(request).id) : new JsonObject();
        data.add("entitlement", entitlement);
        data.addProperty("wechatWithholdingAvailable", false);
        data.addProperty("subscriptionManagementVisible", signedIn);
        data.addProperty("serverTimeMs", System.currentTimeMillis());
        return data;
    }

    private JsonElement createOrder(BackendServer.Request request) throws BackendServer.ApiException {
        Accounts.User user = accounts.requireUser(request);
        Product product = products.get(String.valueOf(request.param("productId")));
        if (product == null) throw new BackendServer.ApiException(400, "PRODUCT_NOT_FOUND", "商品不存在", null);
        String channel = String.valueOf(request.param("payChannel"));
        if (!channel.equals("wechat_app") && !channel.equals("alipay_app")) {
            throw new BackendServer.ApiException(400, "PAY_CHANNEL_UNSUPPORTED", "不支持的支付方式", null);
        }
        Order order = new Order(user.id, product, channel);
        orders.put(order.id, order);
        JsonObject data = new JsonObject();
        data.add("order", orderJson(order));
        data.add("payment", payment(order));
        return data;
    }

    private JsonElement order(BackendServer.Request request) throws BackendServer.ApiException {
        Accounts.User user = accounts.requireUser(request);
        Order order = orders.get(request.rest("/api/membership/orders/"));
        if (order == null || !order.userId.equals(user.id)) {
            throw new BackendServer.ApiException(404, "ORDER_NOT_FOUND", "订单不存在", null);
        }
        JsonObject data = new JsonObject();
        data.add("order", orderJson(order));
        data.add("entitlement", entitlement(user.id));
        return data;
    }

    private synchronized JsonElement cancelSubscription(BackendServer.Request request) throws BackendServer.ApiException {
        Accounts.User user = accounts.requireUser(request);
        Membership m = membership(user.id);
        if (!"active".equals(m.subscriptionStatus)) {
            throw new BackendServer.ApiException(400, "NO_ACTIVE_SUBSCRIPTION", "没有生效中的自动续费", null);
        }
        m.subscriptionStatus = "canceled";
        m.canceledAt = System.currentTimeMillis();
        JsonObject subscription = new JsonObject();
        subscription.addProperty("subscriptionId", m.subscriptionId);
        subscription.addProperty("productId", m.subscriptionProduct);
        subscription.addProperty("payChannel", m.subscriptionChannel);
        subscription.addProperty("status", m.subscriptionStatus);
        subscription.addProperty("currentPeriodStart", m.periodStart);
        subscription.addProperty("currentPeriodEnd", m.expiresAt);
        subscription.addProperty("canceledAt", m.canceledAt);
        JsonObject data = new JsonObject();
        data.add("entitlement", entitlement(user.id));
        data.add("subscription", subscription);
        return data;
    }

    private JsonElement giftPopup(BackendServer.Request request) throws BackendServer.ApiException {
        Accounts.User user = accounts.requireUser(request);
        Gift gift = gifts.get(user.id);
        JsonObject data = new JsonObject();
        data.addProperty("shouldShow", gift != null && !gift.acknowledged);
        if (gift != null && !gift.acknowledged) {
            data.addProperty("popupKey", gift.key);
            data.addProperty("source", "reward");
            data.addProperty("title", gift.title);
            data.addProperty("content", gift.content);
            data.addProperty("membershipLabel", "会员礼包");
        }
        data.addProperty("serverTimeMs", System.currentTimeMillis());
        return data;
    }

    private JsonElement acknowledgeGift(BackendServer.Request request) throws BackendServer.ApiException {
        Accounts.User user = accounts.requireUser(request);
        Gift gift = gifts.get(user.id);
        if (gift == null || !gift.key.equals(request.param("popupKey"))) {
            throw new BackendServer.ApiException(404, "POPUP_NOT_FOUND", "弹窗不存在", null);
        }
        gift.acknowledged = true;
        JsonObject data = new JsonObject();
        data.addProperty("acknowledged", true);
        return data;
    }

    private static JsonObject orderJson(Order order) {
        JsonObject o = new JsonObject();
        o.addProperty("orderId", order.id);
        o.addProperty("productId", order.product.id);
        o.addProperty("orderType", order.product.autoRenew ? "subscription" : "one_time");
        o.addProperty("payChannel", order.channel);
        o.addProperty("amountCents", order.product.priceCents);
        o.addProperty("status", order.status);
        o.addProperty("pollingRecommended", !order.status.equals("paid"));
        o.addProperty("createdAt", order.createdAt);
        o.addProperty("updatedAt", order.paidAt != null ? order.paidAt : order.createdAt);
        if (order.paidAt != null) o.addProperty("paidAt", order.paidAt);
        return o;
    }

    /** The channel's payment parameters for the app, signed over their values. */
    private static JsonObject payment(Order order) {
        JsonObject p = new JsonObject();
        p.addProperty("paymentMode", order.product.autoRenew ? "subscription" : "one_time");
        p.addProperty("contractPayment", false);
        p.addProperty("outTradeNo", order.id);
        if (order.channel.equals("wechat_app")) {
            String nonce = UUID.randomUUID().toString().replace("-", "");
            String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
            String prepayId = "wx" + order.id;
            // The app id and partner id are the same fixed strings for every order, whereas a real
            // WeChat Pay order carries the merchant's registered app id and merchant number.
            p.addProperty("appId", "wxstandin00000000");
            p.addProperty("partnerId", "1900000000");
            p.addProperty("prepayId", prepayId);
            p.addProperty("packageValue", "Sign=WXPay");
            p.addProperty("nonceStr", nonce);
            p.addProperty("timeStamp", timeStamp);
            p.addProperty("signType", "SHA256");
            // The sign here is a bare SHA-256 hex digest of prepayId, nonce and timestamp with no
            // merchant key, unlike WeChat Pay, whose app-payment sign is computed with the
            // merchant's own key over the payment fields.
            p.addProperty("sign", sha256(prepayId + nonce + timeStamp));
        } else {
            // This order string holds only the order id and amount, and its sign is a bare SHA-256
            // hex digest, unlike Alipay's app-payment order string, which also carries the app id,
            // method and business content and is signed with the merchant's RSA key.
            String info = "out_trade_no=" + order.id + "&total_amount=" + order.product.priceCents / 100.0;
            p.addProperty("orderInfo", info);
            p.addProperty("orderString", info + "&sign=" + sha256(info));
        }
        return p;
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
