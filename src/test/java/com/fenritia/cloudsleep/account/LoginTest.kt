/*
 * Tests LoginActivity's phone-code and WeChat sign-in against the server from AccountTestSupport.
 * It covers the agreement dialog that holds back the code request (and survives a recreation), the
 * phone check, the 60-second resend countdown, and wrong and expired codes. It also covers handing
 * a guest's custom mix to the account, and the device-limit dialog that lets an old session be
 * replaced. Finally, it covers reactivating a deactivated account, and a WeChat answer delivered
 * through WXEntryActivity followed by binding a phone.
 */
package com.fenritia.cloudsleep.account

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.fenritia.cloudsleep.database.audio.MixAudio
import com.fenritia.cloudsleep.database.audio.MixAudioOrigin
import com.fenritia.cloudsleep.database.audio.SimpleMixAudioModel
import com.fenritia.cloudsleep.database.user.UserInfoLocalModel
import com.fenritia.cloudsleep.dialog.LoginAgreementConfirmDialog
import com.fenritia.cloudsleep.login.DeviceLimitDialogFragment
import com.fenritia.cloudsleep.playback.advance
import com.fenritia.cloudsleep.utils.UserSession
import com.fenritia.cloudsleep.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

class LoginTest : AccountTestSupport() {

    @Test
    fun requestingACodeAsksForTheAgreementAndAWellFormedPhone() {
        val activity = openLogin().get()
        // Seven digits are too short for a phone number. The click held back by the agreement
        // dialog is therefore refused with a toast once the dialog is confirmed, and no code
        // exists on the server.
        activity.binding.emailText.setText("1380000")
        activity.binding.guestHintText.performClick()
        ShadowLooper.idleMainLooper()
        // Nothing is sent before the agreement is confirmed; confirming runs the waiting action.
        val dialog = activity.supportFragmentManager.findFragmentByTag("login_agreement") as LoginAgreementConfirmDialog
        dialog.binding.tvConfirm.performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.binding.autoLoginCheckBox.isChecked)
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast())
        assertNull(server.accounts.lastCode("1380000"))

        activity.binding.emailText.setText(PHONE)
        activity.binding.guestHintText.performClick()
        waitForToast("验证码已发送")
        assertNotNull(server.accounts.lastCode(PHONE))
        assertFalse(activity.binding.guestHintText.isEnabled)
        // Two seconds into the 60-second countdown the button reads "58秒后重发"; after a further 60
        // seconds it runs out and the button text returns.
        advance(2_000)
        assertEquals("58秒后重发", activity.binding.guestHintText.text.toString())
        advance(60_000)
        assertEquals("获取验证码", activity.binding.guestHintText.text.toString())
    }

    @Test
    fun theAgreementAskedForBeforeTheScreenTurnsCanStillBeConfirmed() {
        val controller = openLogin()
        // The agreement is not ticked, so this click opens the agreement dialog, which must still
        // be found under its tag after the recreation.
        controller.get().binding.guestHintText.performClick()
        ShadowLooper.idleMainLooper()
        controller.recreate()
        ShadowLooper.idleMainLooper()
        val dialog = controller.get().supportFragmentManager.findFragmentByTag("login_agreement") as LoginAgreementConfirmDialog
        dialog.binding.tvConfirm.performClick()
        assertTrue(controller.get().binding.autoLoginCheckBox.isChecked)
    }

    @Test
    fun signingInWithTheCodeKeepsTheUserAndHandsOverTheGuestMixes() {
        runBlocking {
            SimpleMixAudioModel().createMixtureAudio(
                MixAudio("雨夜", "雨、风", "[{\"audioId\":3,\"volume\":\"0.8f\"}]", "mix-1", 1L, MixAudioOrigin.CUSTOM)
            )
        }
        val controller = openLogin()
        val activity = controller.get()
        // "000000" is typed instead of the sent code. The server answers with the wrong-code
        // toast, and titleText staying visible shows the screen did not move on.
        activity.typeCode(PHONE, code = "000000")
        activity.binding.guestRow.performClick()
        waitForToast("验证码错误")
        assertFalse(UserSession.isLoggedIn())
        assertEquals(View.VISIBLE, activity.binding.titleText.visibility)

        activity.binding.passwordText.setText(server.accounts.lastCode(PHONE))
        // The correct code is typed and then expired on the server, so the refusal comes from
        // expiry rather than from a wrong value.
        server.accounts.expireCode(PHONE)
        activity.binding.guestRow.performClick()
        waitForToast("验证码已过期")
        assertFalse(UserSession.isLoggedIn())

        // Going past 61 seconds ends the resend countdown, so typeCode can request a fresh code.
        advance(61_000)
        activity.typeCode(PHONE)
        activity.binding.guestRow.performClick()
        await("sign-in") { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val user = server.accounts.userByPhone(PHONE, false)
        assertEquals(user.id, UserSession.getUserId())
        assertTrue(UserSession.isLoggedIn())
        assertEquals(PHONE, runBlocking { UserInfoLocalModel().getByUserId(user.id) }?.userPhone)
        // The guest's mix now belongs to the account, and the local legacy copy is gone.
        await("the synced flag") { runBlocking { UserInfoLocalModel().getByUserId(user.id) }?.dataSynced == true }
        assertEquals("mix-1", user.data.getAsJsonArray("favorites")[0].asJsonObject.get("mixId").asString)
        assertTrue(runBlocking { SimpleMixAudioModel().getLegacyGuestCustomMixtureAudiosForSync() }.isEmpty())
    }

    @Test
    fun aFullAccountOffersItsDevicesAndADeactivatedOneIsRestored() {
        // With two sessions already open on the account, this sign-in is answered with the
        // device-limit dialog, which lists both.
        val user = server.accounts.userByPhone(PHONE, true)
        val old = server.accounts.open(user, "Old phone", "android", "code")
        server.accounts.open(user, "Tablet", "android", "code")
        val activity = openLogin().get()
        activity.typeCode(PHONE)
        activity.binding.guestRow.performClick()
        val first = awaitDeviceDialog(activity)
        assertEquals(2, first.requireView().findViewById<RecyclerView>(com.fenritia.cloudsleep.R.id.devicesList).adapter!!.itemCount)
        // Cancelling leaves the user signed out.
        first.dialog!!.cancel()
        ShadowLooper.idleMainLooper()
        assertFalse(UserSession.isLoggedIn())

        advance(61_000)
        activity.typeCode(PHONE)
        activity.binding.guestRow.performClick()
        val list = awaitDeviceDialog(activity).requireView().findViewById<RecyclerView>(com.fenritia.cloudsleep.R.id.devicesList)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<android.widget.TextView>(com.fenritia.cloudsleep.R.id.deviceName).text == "Old phone" }
        // Picking the old device's row closes that session on the server and signs in in its
        // place, so the account still has two sessions.
        row.performClick()
        await("sign-in after the replacement") { activity.isFinishing }
        assertTrue(UserSession.isLoggedIn())
        assertNull(server.accounts.sessionById(user, old.id))
        assertEquals(2, server.accounts.sessionsOf(user).size)

        // A deactivated account is reactivated by the same sign-in.
        UserSession.remove("key_auth_token")
        server.accounts.sessionsOf(user).forEach(server.accounts::close)
        user.deactivated = true
        val again = openLogin().get()
        again.typeCode(PHONE)
        again.binding.guestRow.performClick()
        await("sign-in after the reactivation") { again.isFinishing }
        assertFalse(user.deactivated)
        assertTrue(UserSession.isLoggedIn())
    }

    @Test
    fun weChatSignsInByItsAnswerAndBindsAPhone() {
        val activity = openLogin().get()
        activity.binding.autoLoginCheckBox.isChecked = true
        // loginFrame starts the WeChat sign-in. Until the "com.tencent.mm" package is installed
        // through the package manager shadow, the app refuses with a toast.
        activity.binding.loginFrame.performClick()
        assertEquals("未安装微信，请使用手机号登录", ShadowToast.getTextOfLatestToast())

        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        activity.binding.loginFrame.performClick()
        // The state saved when the WeChat request went out is copied into the answer, so the
        // answer matches the pending request.
        val state = UserSession.getString("key_pending_wechat_login_state", null)
        assertNotNull(state)
        // WeChat answers through its entry activity, as it does on a phone.
        val answer = SendAuth.Resp().apply {
            errCode = 0
            code = "auth-1"
            this.state = state
        }
        // toBundle writes the response into extras in the WeChat SDK's form; WXEntryActivity
        // handles them and finishes.
        val extras = android.os.Bundle().also(answer::toBundle)
        val entry = Robolectric.buildActivity(
            WXEntryActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), WXEntryActivity::class.java).putExtras(extras),
        ).setup().get()
        assertTrue(entry.isFinishing)
        // A new WeChat user has no phone yet: the screen asks to bind one.
        await("the bind step") { activity.binding.passwordToggleText.text.toString() == "绑定手机号" }
        assertFalse(UserSession.isLoggedIn())
        activity.typeCode(PHONE)
        activity.binding.guestRow.performClick()
        await("sign-in after binding") { activity.isFinishing }
        val user = server.accounts.userByPhone(PHONE, false)
        // The server derives the open id from the auth code ("auth-1" gives "openid-auth-1"). This
        // shows the account for the bound phone now carries the WeChat identity.
        assertEquals("openid-auth-1", user.wechatOpenId)
        assertEquals(user.id, UserSession.getUserId())
    }

    private fun awaitDeviceDialog(activity: com.fenritia.cloudsleep.login.LoginActivity): DeviceLimitDialogFragment {
        // The dialog is waited for until it is resumed, not just added, so its view and device
        // list exist when they are read.
        await("the device-limit dialog") {
            activity.supportFragmentManager.findFragmentByTag(DeviceLimitDialogFragment.REQUEST_KEY)?.isResumed == true
        }
        return activity.supportFragmentManager.findFragmentByTag(DeviceLimitDialogFragment.REQUEST_KEY) as DeviceLimitDialogFragment
    }
}
