/*
 * Runs the membership screens against a local BackendServer, whose base URL the app reads from a
 * system property set before each test. A test signs in by creating a user and session on that
 * server, storing them in UserSession and telling SessionManager. The server's routes and
 * TestBilling then create gifts and paid orders directly. Network answers come back on other
 * threads, so waitUntil alternates moving the main looper's clock with short real sleeps.
 * MembershipManager and the gift coordinator keep process-wide state, which is reset before each
 * test; open screens and the server are closed after it.
 */
package com.fenritia.cloudsleep.membership

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import api.BaseUrlProvider
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.playback.closeWhatTheTestLeftOpen
import com.fenritia.cloudsleep.session.SessionManager
import com.fenritia.cloudsleep.utils.UserSession
import com.fenritia.cloudsleep.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayResp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.backend.BackendServer
import standin.backend.MembershipRoutes
import standin.backend.TestBilling
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MembershipTest {

    private lateinit var server: BackendServer
    private lateinit var routes: MembershipRoutes
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // Port 0 is passed, and the address actually used is read back through baseUrl() below.
        server = BackendServer(0)
        routes = MembershipRoutes.of(server)
        System.setProperty(BaseUrlProvider.BASE_URL_PROPERTY, server.baseUrl())
        // What one run of the app keeps in memory starts afresh for each test.
        MembershipManager.orders.clear()
        // If the coordinator kept its remembered account and in-flight flag from an earlier test,
        // a new test's gift query could look already made or still running.
        MembershipGiftPopupCoordinator.lastAccountKey = null
        MembershipGiftPopupCoordinator.queryInFlight = false
    }

    @After
    fun stopServer() {
        // Screens left open would go on polling and asking during the next test.
        closeWhatTheTestLeftOpen()
        server.close()
    }

    private fun signIn(phone: String = "13800000000"): String {
        // The user is found or created on the server. The token and user id are stored before
        // SessionManager.onAccountChanged, so it sees the new account. The id is returned for
        // routes keyed by it.
        val user = server.accounts.userByPhone(phone, true)
        val session = server.accounts.open(user, "Pixel", "android", "code")
        UserSession.saveString("key_auth_token", session.token)
        UserSession.saveString("key_auth_user_id", user.id)
        SessionManager.onAccountChanged()
        return user.id
    }

    /** Lets the main looper run (its clock moving on) until [done], while the stand-in answers. */
    private fun waitUntil(done: () -> Boolean) {
        // The 10 000 ms deadline is wall time, not looper time, so a condition that never holds
        // fails with "timed out" after about ten seconds. Each round moves the looper 100 ms and
        // sleeps 10 ms, so other threads get to answer.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /**
     * intent may be null for a default launch, and setup() takes the activity through create,
     * start and resume.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get()

    private fun openMembership() = open(MembershipActivity::class.java)

    private fun text(res: Int) = app.getString(res)

    @Test
    fun productsLoadFromTheServerAndShow() {
        val activity = openMembership()
        // Waits for both the loading flag to clear and four product views to be in productGroup.
        waitUntil { !activity.loadingProducts && activity.productGroup.childCount == 4 }
        // The auto-renewing product is not sold here; the year comes first and is chosen.
        assertTrue((activity.productGroup.getChildAt(0) as TextView).text.startsWith("年度会员"))
        assertEquals("pro_year", activity.selectedProductId)
        assertTrue(activity.purchaseButton.isEnabled)
        assertEquals(text(R.string.membership_not_member), activity.entitlementText.text.toString())
        assertEquals(View.GONE, activity.failureState.visibility)
    }

    @Test
    fun aFailedLoadShowsLoadFailedOrOffline() {
        // With the server closed, the request fails while a network is still reported, and the
        // screen shows LOAD_FAILED. After the active network info is cleared, the same failure is
        // shown as offline.
        server.close()
        val failed = openMembership()
        waitUntil { failed.failureState.visibility == View.VISIBLE }
        assertEquals(text(R.string.membership_load_failed), failed.failureText.text.toString())
        assertEquals(MembershipFailureReason.LOAD_FAILED, failed.uiState.failureReason)

        @Suppress("DEPRECATION")
        shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val offline = openMembership()
        waitUntil { offline.failureState.visibility == View.VISIBLE }
        assertEquals(text(R.string.membership_offline), offline.failureText.text.toString())
        // A fresh server is assigned so that the @After close acts on this one and not on the
        // server already closed above.
        server = BackendServer(0)
    }

    private fun deliverPayAnswer(orderId: String, errCode: Int) {
        // Builds the extras the pay SDK delivers to WXPayEntryActivity: the order id in extData
        // and the given errCode. It then launches that activity with them.
        val extras = Bundle()
        PayResp().apply { this.errCode = errCode; extData = orderId }.toBundle(extras)
        Robolectric.buildActivity(WXPayEntryActivity::class.java, Intent(app, WXPayEntryActivity::class.java).putExtras(extras)).setup()
    }

    @Test
    fun buyingCreatesAnOrderThatStaysUnpaid() {
        signIn()
        val activity = openMembership()
        waitUntil { activity.purchaseButton.isEnabled }
        activity.purchaseButton.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        // The purchase ends with this toast. Even so, the order already exists in
        // MembershipManager.orders, and the status reads cancelled.
        assertEquals("未安装微信，无法完成支付", ShadowToast.getTextOfLatestToast())
        // single fails if there is not exactly one pro_year order.
        val orderId = MembershipManager.orders.values.single { it.productId == "pro_year" }.orderId
        assertEquals(text(R.string.prime_order_status_cancelled), activity.statusText.text.toString())

        // WeChat's answer "paid": the order is polled, and the server still has it unpaid.
        deliverPayAnswer(orderId, 0)
        // errCode 0 alone makes no member: the order is polled, the server still has it unpaid,
        // the status stays pending and the screen stays open.
        waitUntil { activity.statusText.text.toString() == text(R.string.membership_payment_pending) }
        assertFalse(MembershipManager.isMember())
        assertFalse(activity.isFinishing)

        // errCode -2 maps to the cancelled status, and -1 to the failed status.
        deliverPayAnswer(orderId, -2)
        waitUntil { activity.statusText.text.toString() == text(R.string.membership_payment_cancelled) }
        deliverPayAnswer(orderId, -1)
        waitUntil { activity.statusText.text.toString() == text(R.string.membership_payment_failed) }

        // Alipay is not here: the payment is not made.
        activity.payAlipay.performClick()
        // Buying again with Alipay chosen records an alipay_app order with the status failed, and
        // membership is still not granted.
        activity.purchaseButton.performClick()
        waitUntil { MembershipManager.orders.values.any { it.payChannel == "alipay_app" && it.status == "failed" } }
        assertEquals(text(R.string.prime_order_status_cancelled), activity.statusText.text.toString())
        assertFalse(MembershipManager.isMember())
    }

    private fun buyAndMarkPaid(productId: String) {
        // The order is created through MembershipManager, and TestBilling then marks it paid on
        // the server with no payment screen. data!! fails the test if the creation returned no
        // data.
        val order = runBlocking { MembershipManager.createOrder(productId, "wechat_app") }.data!!.order
        TestBilling.markPaid(server, order.orderId)
    }

    @Test
    fun theRenewalScreenShowsTheMembershipAndCancelsAutoRenew() {
        signIn()
        buyAndMarkPaid("pro_month_auto")
        val membership = openMembership()
        waitUntil { membership.renewalButton.visibility == View.VISIBLE }
        membership.renewalButton.performClick()
        // The renewal button's Intent is taken from the shadow and used to build
        // MembershipRenewalActivity, as the real start would.
        val next = shadowOf(membership).nextStartedActivity
        val renewal = open(MembershipRenewalActivity::class.java, next)
        waitUntil { !renewal.refreshing && renewal.actionButton.text == text(R.string.membership_auto_renew_cancel) }
        assertEquals(text(R.string.membership_tier_pro), renewal.tierValue.text.toString())
        assertEquals(text(R.string.membership_auto_renew_enabled), renewal.autoRenewValue.text.toString())

        renewal.actionButton.performClick()
        waitUntil { !renewal.actionInProgress && !renewal.refreshing }
        // After cancelling, auto-renew reads cancelled and can't be cancelled again, but the
        // membership still counts.
        assertEquals(text(R.string.membership_auto_renew_cancelled), renewal.autoRenewValue.text.toString())
        assertFalse(renewal.entitlement.canCancelAutoRenew)
        assertTrue(MembershipManager.isMember())
    }

    @Test
    fun cancellingARenewalTheServerNoLongerHasRefreshes() {
        signIn()
        buyAndMarkPaid("pro_month_auto")
        val renewal = open(MembershipRenewalActivity::class.java)
        waitUntil { !renewal.refreshing && renewal.entitlement.canCancelAutoRenew }
        // The subscription is cancelled on the server while the screen still offers the cancel
        // action. The tap then meets an inactive renewal: the screen toasts that, refreshes, and
        // clears canCancelAutoRenew.
        runBlocking { MembershipManager.repository.cancelSubscription() }

        renewal.actionButton.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == text(R.string.membership_auto_renew_no_longer_active) }
        waitUntil { !renewal.actionInProgress && !renewal.refreshing }
        assertFalse(renewal.entitlement.canCancelAutoRenew)
    }

    @Test
    fun theGiftPopupShowsOnceAndIsAcknowledged() {
        val userId = signIn()
        routes.offerGift(userId, "恭喜获得会员礼包", "感谢你的陪伴")
        openMembership()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("恭喜获得会员礼包", dialog.findViewById<TextView>(R.id.giftTitle).text.toString())

        dialog.findViewById<View>(R.id.giftConfirm).performClick()
        waitUntil { !dialog.isShowing }
        assertTrue(routes.giftAcknowledged(userId))
        // Waits for the acknowledgement job to end, so its result is in place before the screen is
        // opened again.
        waitUntil { MembershipGiftPopupCoordinator.ackJob == null }

        openMembership()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The second open shows no new dialog, because the latest one is still the first.
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
    }

    @Test
    fun aGateRefusesANonMemberAndOpensOnceAnOrderIsPaid() {
        signIn()
        val host = openMembership()
        // For a non-member, verify returns false and starts MembershipActivity with the source as
        // EXTRA_SOURCE. Once an order is paid, it returns true and starts nothing.
        val refused = runBlocking { MembershipGate.verify(host, "trendReports", "sleep_report_trend_tab") }
        assertFalse(refused)
        val opened = shadowOf(host).nextStartedActivity
        assertEquals(MembershipActivity::class.java.name, opened.component!!.className)
        assertEquals("sleep_report_trend_tab", opened.getStringExtra(MembershipActivity.EXTRA_SOURCE))

        buyAndMarkPaid("pro_year")
        assertTrue(runBlocking { MembershipGate.verify(host, "trendReports", "sleep_report_trend_tab") })
        assertNull(shadowOf(host).nextStartedActivity)
        // The paid pro_year order also grants allAudioLibrary.
        assertTrue(MembershipManager.hasFeature("allAudioLibrary"))
    }

    @Test
    fun anEntitlementCountsOnlyForItsAccountAndUntilItExpires() {
        signIn()
        buyAndMarkPaid("pro_year")
        runBlocking { MembershipManager.refresh() }
        assertTrue(MembershipManager.isMember())
        // Signing in with another phone hides the first account's membership.
        signIn("13900000000")
        assertFalse(MembershipManager.isMember())

        val now = System.currentTimeMillis()
        // An entitlement one second past expiresAt does not count, and neither does a free tier
        // with a future expiry. A lifetime tier with no expiry given does count.
        assertFalse(MembershipManager.isEntitlementValid(MembershipEntitlement(tier = "pro", expiresAt = now - 1000, serverTimeMs = now - 5000)))
        assertFalse(MembershipManager.isEntitlementValid(MembershipEntitlement(tier = "free", isLifetime = false, expiresAt = now + 100_000)))
        assertTrue(MembershipManager.isEntitlementValid(MembershipEntitlement(tier = "lifetime")))
    }
}
