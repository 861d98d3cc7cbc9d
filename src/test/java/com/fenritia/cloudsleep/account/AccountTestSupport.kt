package com.fenritia.cloudsleep.account

import androidx.lifecycle.ProcessLifecycleOwner
import api.BaseUrlProvider
import com.fenritia.cloudsleep.login.LoginActivity
import com.fenritia.cloudsleep.membership.MembershipManager
import com.fenritia.cloudsleep.playback.closeWhatTheTestLeftOpen
import com.fenritia.cloudsleep.playback.waitFor
import com.fenritia.cloudsleep.session.SessionManager
import com.fenritia.cloudsleep.utils.UserSession
import com.tellalor.data.lifecycle.DatabaseLifecycleObserver
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import standin.backend.Accounts
import standin.backend.BackendServer

/** Each test talks to its own stand-in backend, and signs in through the real login screen. */
@RunWith(RobolectricTestRunner::class)
abstract class AccountTestSupport {

    lateinit var server: BackendServer

    @Before
    fun startBackend() {
        // A test class run before this one may have left its databases open, and its account's membership.
        DatabaseLifecycleObserver().onDestroy(ProcessLifecycleOwner.get())
        MembershipManager.EntitlementStore.current()
        server = BackendServer(0)
        System.setProperty(BaseUrlProvider.BASE_URL_PROPERTY, server.baseUrl())
    }

    @After
    fun stopBackend() {
        // Screens and databases left open would carry into the next test (its WeChat answers, its account, its rows).
        closeWhatTheTestLeftOpen()
        server.close()
    }

    fun openLogin(): ActivityController<LoginActivity> =
        Robolectric.buildActivity(LoginActivity::class.java).setup()

    /** The login screen with the agreement accepted, its code sent to [phone] and typed in. */
    fun LoginActivity.typeCode(phone: String, code: String? = null) {
        binding.autoLoginCheckBox.isChecked = true
        binding.emailText.setText(phone)
        val before = server.accounts.lastCode(phone)
        ShadowToast.reset()
        binding.guestHintText.performClick()
        await("the code for $phone") { server.accounts.lastCode(phone).let { it != null && it != before } }
        waitForToast("验证码已发送")
        binding.passwordText.setText(code ?: server.accounts.lastCode(phone))
    }

    /** Waits (in real time too) for the stand-in's answers to reach the app. */
    fun await(what: String, done: () -> Boolean) = waitFor(what, 10_000, done)

    fun waitForToast(text: String) = await("toast $text") { ShadowToast.getTextOfLatestToast() == text }

    /** A user signed in here as the login screen leaves it, with the server's session. */
    fun signedIn(phone: String): Accounts.Session {
        val session = server.accounts.open(server.accounts.userByPhone(phone, true), "Pixel", "android", "code")
        UserSession.saveString("key_auth_token", session.token)
        UserSession.saveString("key_auth_user_id", session.user.id)
        SessionManager.onAccountChanged()
        ShadowLooper.idleMainLooper()
        return session
    }

    companion object {
        const val PHONE = "13800000000"
    }
}
