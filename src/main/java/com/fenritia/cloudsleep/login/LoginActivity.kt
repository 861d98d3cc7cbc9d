/*
 * Runs a sign-in screen whose outcome returns to the caller as an activity result: RESULT_OK with
 * the user id, or RESULT_CANCELED on back. Every action button goes through withAgreement, so
 * sending a code, submitting and WeChat all wait for the agreement. The presenter makes the
 * requests and answers through the LoginView callbacks, which toggle loading, show errors, switch
 * to phone binding or open the device dialog. bindToken switches submit between plain login and
 * binding a phone. A WeChat request is matched to its answer by a random state saved in
 * UserSession.
 */
package com.fenritia.cloudsleep.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.app.AlertDialog
import android.text.InputFilter
import android.widget.EditText
import androidx.core.view.ViewCompat
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.databinding.ActivityLoginBinding
import com.fenritia.cloudsleep.dialog.LoginAgreementConfirmDialog
import com.fenritia.cloudsleep.membership.OrderResult
import com.fenritia.cloudsleep.referral.ReferralClock
import com.fenritia.cloudsleep.referral.ReferralOwnerProvider
import com.fenritia.cloudsleep.referral.acceptAfterLogin
import com.fenritia.cloudsleep.session.device.DeviceLimitSession
import com.fenritia.cloudsleep.utils.SpannableHelper
import com.fenritia.cloudsleep.utils.ToastUtils
import com.fenritia.cloudsleep.utils.UserSession
import com.tellalor.base.BaseVBActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Sign-in, started for a result by the screens that need an account: a phone and its SMS code, or
 * WeChat (whose answer comes back through WXEntryActivity and OrderResultFlows). A WeChat account
 * without a phone binds one here with its code. The agreement must be accepted first; a
 * device-limit answer lets the user replace one of the account's devices.
 *
 * The binding's field names are those of another layout version; the views they hold, in order:
 * emailText the phone, passwordText the code, guestHintText the send-code button, guestRow the
 * sign-in button (guestButtonText, guestProgress), loginFrame the WeChat button (loginButtonText,
 * loginProgress), autoLoginCheckBox/autoLoginText the agreement, passwordToggleText the title,
 * registerText the subtitle, emailHintText the back button, subtitleText the referral entry,
 * titleText the error line.
 */
class LoginActivity : BaseVBActivity<ActivityLoginBinding, LoginView, LoginPresenter>(), LoginView {

    /**
     * CODE by default. It becomes WECHAT when a WeChat request is sent, and resetLoginState sets
     * it back to CODE.
     */
    enum class LoginMethod { CODE, WECHAT }

    override val bindingInflater: (LayoutInflater) -> ActivityLoginBinding = LoginActivityBindingInflater

    /**
     * True from a code request until the countdown ends or enableInput runs. Meanwhile sendCode
     * ignores taps.
     */
    internal var isSending = false
    /**
     * Set when a WeChat request is sent and cleared once its answer matches. onResume reads it to
     * decide whether to look for that answer again.
     */
    internal var wechatPending = false
    internal var loginMethod = LoginMethod.CODE
    /**
     * Holds the auth code of an accepted WeChat answer. It is empty when none is being processed.
     */
    internal var wechatRequestId = ""
    /**
     * isReferralEditable allows edits only while this lies in the future of shareBranding's clock.
     * At the default of 0, editing is refused.
     */
    internal var referralTimestamp = 0L
    internal var referralTimerEnabled = true
    /**
     * Wraps System.currentTimeMillis as the clock that isReferralEditable reads.
     */
    internal val shareBranding = ReferralClock { System.currentTimeMillis() }
    /** A friend's invitation code typed at the referral entry, bound once sign-in completes. */
    internal var referralCode: String? = null

    /**
     * Created on first use, after the activity exists, because it is given this activity.
     */
    internal val loginViewModel by lazy { LoginViewModel(this) }
    /**
     * Non-null while the screen binds a phone to a WeChat account. In that mode submit calls
     * bindPhone instead of login, the title changes and the WeChat button hides.
     */
    private var bindToken: String? = null
    private var countdown: CountDownTimer? = null

    override fun createPresenter(): Any = LoginPresenter()

    override fun initView() {
        onBackPressedDispatcher.addCallback(this, LoginBackPressedCallback(this))
        ViewCompat.setWindowInsetsAnimationCallback(binding.root, KeyboardAvoidanceCallback(this))
        ToastUtils.setSpannableText(
            binding.autoLoginText,
            getString(R.string.login_agreement_notice_prefix),
            listOf(
                SpannableHelper.HighlightPart(getString(R.string.login_agreement_user), getColor(R.color.color_ff6b4c)) {
                    loginViewModel.openUserAgreement()
                },
                SpannableHelper.HighlightPart(getString(R.string.login_agreement_privacy), getColor(R.color.color_ff6b4c)) {
                    loginViewModel.openPrivacyPolicy()
                },
            ),
        )
        // Accepting in the agreement dialog ticks the checkbox, so later taps pass straight
        // through withAgreement.
        loginViewModel.onAgreementConfirmed = { binding.autoLoginCheckBox.isChecked = true }
        binding.emailHintText.setOnClickListener { goBack() }
        // With the box unchecked, a tap stores its action as pendingAction and opens the agreement
        // dialog instead of running it.
        binding.guestHintText.setOnClickListener { withAgreement(::sendCode) }
        binding.guestRow.setOnClickListener { withAgreement(::submit) }
        binding.loginFrame.setOnClickListener { withAgreement(::startWechatLogin) }
        binding.subtitleText.setOnClickListener { openReferralCode() }
        // The referral entry starts hidden, and initData launches loadReferralVisibility
        // afterwards.
        setReferralVisibility(false)
    }

    override fun initData() {
        // Two separate coroutines, so the WeChat result collection does not hold up the referral
        // lookup. Both are cancelled with the activity's lifecycle.
        lifecycleScope.launch { collectWechatLoginResults() }
        lifecycleScope.launch { loadReferralVisibility() }
    }

    override fun onResume() {
        super.onResume()
        // The check on return to the screen is launched only while a WeChat request is still
        // waiting for its answer.
        if (wechatPending) lifecycleScope.launch { recoverWechatLoginResultAfterForeground() }
    }

    override fun onDestroy() {
        // Cancels the resend timer so its ticks stop updating the views of a destroyed screen.
        countdown?.cancel()
        super.onDestroy()
    }

    /** Runs [action] once the agreement is accepted, asking for it first when it is not. */
    private fun withAgreement(action: () -> Unit) {
        if (binding.autoLoginCheckBox.isChecked) {
            action()
            return
        }
        loginViewModel.pendingAction = action
        // The action does not run now; it is handed to the view model as pendingAction before the
        // dialog opens.
        LoginAgreementConfirmDialog().show(supportFragmentManager, "login_agreement")
    }

    private fun phone(): String? {
        val phone = binding.emailText.text.toString().trim()
        // After trimming, the input must be exactly 11 digits starting with 1. For example,
        // 12345678901 passes, while +8612345678901 and 1234567890 fail.
        if (!PHONE.matches(phone)) {
            ToastUtils.show(this, getString(R.string.login_phone_invalid))
            return null
        }
        return phone
    }

    private fun sendCode() {
        // Taps during a running request or countdown do nothing.
        if (isSending) return
        val phone = phone() ?: return
        isSending = true
        binding.guestHintText.isEnabled = false
        // The 60-second countdown starts right away, before the presenter answers. enableInput can
        // end it early.
        countdown = object : CountDownTimer(RESEND_INTERVAL_MS, 1_000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds up to whole seconds. 59,001 ms left shows 60 and 58,999 shows 59, so 0
                // never shows while ticking.
                binding.guestHintText.text = getString(R.string.login_resend_countdown, (millisUntilFinished + 999) / 1_000)
            }

            override fun onFinish() {
                enableInput()
            }
        }.start()
        // The request is sent only after the button is disabled and the countdown is running.
        presenter.sendCode(phone)
    }

    private fun submit() {
        val phone = phone() ?: return
        val code = binding.passwordText.text.toString().trim()
        if (code.isEmpty()) {
            ToastUtils.show(this, getString(R.string.login_code_empty))
            return
        }
        showLoading()
        val token = bindToken
        // With a bind token, the same form binds the phone to the WeChat account instead of
        // signing in.
        if (token != null) presenter.bindPhone(token, phone, code) else presenter.login(phone, code)
    }

    private fun startWechatLogin() {
        val api = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_app_id), false)
        if (!api.isWXAppInstalled) {
            ToastUtils.show(this, getString(R.string.wechat_not_installed))
            return
        }
        // A random state is saved before the request and compared in handleOrderResult, so only
        // the answer to this request is accepted.
        val state = UUID.randomUUID().toString()
        UserSession.saveString(KEY_PENDING_STATE, state)
        loginMethod = LoginMethod.WECHAT
        wechatPending = true
        // Cleared so the auth code of an earlier answer is not kept.
        wechatRequestId = ""
        binding.loginProgress.visibility = View.VISIBLE
        api.sendReq(SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            this.state = state
        })
    }

    /** WeChat's sign-in answer (a payment's, with an order id, is not this screen's). */
    internal fun handleOrderResult(result: OrderResult) {
        // Answers with an order id are ignored; only those with a blank one are handled as sign-in
        // answers.
        if (result.orderId.isNotBlank()) return
        val expected = UserSession.getString(KEY_PENDING_STATE, null)
        // An answer with no saved state, or with a different state, is ignored and leaves the
        // saved state in place.
        if (expected.isNullOrBlank() || expected != result.state) return
        // The state is removed once matched, so the same answer cannot be handled twice.
        UserSession.remove(KEY_PENDING_STATE)
        wechatPending = false
        val code = result.authCode
        when {
            // 0 with an auth code means success, and -2 is treated as the user cancelling. Any
            // other code, or 0 without a code, counts as failure.
            result.resultCode == 0 && !code.isNullOrBlank() -> {
                wechatRequestId = code
                presenter.loginWithWechat(code)
            }
            result.resultCode == -2 -> {
                ToastUtils.show(this, getString(R.string.wechat_login_cancelled))
                resetLoginState()
            }
            else -> {
                ToastUtils.show(this, getString(R.string.wechat_login_failed))
                resetLoginState()
            }
        }
    }

    internal fun goBack() {
        // During phone binding, back first returns to the normal form. Only a back from the normal
        // form closes the screen with RESULT_CANCELED.
        if (bindToken != null) {
            bindToken = null
            resetLoginState()
            return
        }
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    internal fun resetLoginState() {
        loginMethod = LoginMethod.CODE
        wechatRequestId = ""
        // The title and the WeChat button follow bindToken, so callers set or clear it before
        // calling this.
        binding.passwordToggleText.setText(if (bindToken == null) R.string.login_title else R.string.login_bind_phone_title)
        binding.loginFrame.visibility = if (bindToken == null) View.VISIBLE else View.GONE
        hideLoading()
    }

    private fun showLoading() {
        binding.guestProgress.visibility = View.VISIBLE
        binding.guestRow.isEnabled = false
        // Hides an earlier error line while a new request runs.
        binding.titleText.visibility = View.GONE
    }

    internal fun hideLoading() {
        binding.guestProgress.visibility = View.GONE
        // Both progress indicators are hidden because this ends either kind of request.
        binding.loginProgress.visibility = View.GONE
        binding.guestRow.isEnabled = true
    }

    internal fun enableInput() {
        countdown?.cancel()
        isSending = false
        binding.guestHintText.isEnabled = true
        binding.guestHintText.setText(R.string.login_send_code)
        binding.emailText.isEnabled = true
    }

    /** The referral entry: a friend's code may be typed while the campaign the screen showed runs. */
    private fun openReferralCode() {
        // The editable check runs both before the dialog opens and again on confirm. If the answer
        // turns false in between, the code is not kept and the entry is hidden.
        val editable = OpenReferralCodeEditable(this)
        if (!editable()) {
            setReferralVisibility(false)
            return
        }
        val input = EditText(this).apply {
            id = R.id.referralCodeInput
            setHint(R.string.referral_code_hint)
            filters = arrayOf(InputFilter.LengthFilter(32))
            // Prefills the code already kept, so the user can change it.
            setText(referralCode)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.referral_enter_code)
            .setView(input)
            .setPositiveButton(R.string.login_referral_keep) { _, _ ->
                if (!editable()) return@setPositiveButton setReferralVisibility(false)
                // A blank entry clears the kept code, and the entry shows its default label again.
                referralCode = input.text.toString().trim().ifEmpty { null }
                binding.subtitleText.text = referralCode?.let { getString(R.string.login_referral_code, it) }
                    ?: getString(R.string.login_referral_entry)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    internal fun setReferralVisibility(visible: Boolean) {
        binding.subtitleText.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun showSuccess(message: String) {
        ToastUtils.show(this, message)
    }

    override fun showError(message: String) {
        hideLoading()
        binding.titleText.text = message
        binding.titleText.visibility = View.VISIBLE
        ToastUtils.show(this, message)
    }

    override fun showLoginError(message: String, errorCode: String?) {
        showError(message)
    }

    override fun showBindPhone(data: WechatLoginData) {
        // Uses pendingBindToken, falling back to bindToken when it is blank. The notice falls back
        // from bindPhoneNotice to bindPhoneHint to the built-in hint.
        bindToken = data.pendingBindToken.ifBlank { data.bindToken }
        resetLoginState()
        binding.registerText.text = data.bindPhoneNotice ?: data.bindPhoneHint ?: getString(R.string.login_bind_phone_hint)
    }

    override fun showBindPhoneNotice(expiresAt: Long?, bindToken: String) {
        this.bindToken = bindToken
        resetLoginState()
        binding.registerText.setText(R.string.login_bind_phone_hint)
    }

    override fun showDeviceReplacement(session: DeviceLimitSession) {
        hideLoading()
        // The listener is registered before the dialog shows, so a result under REQUEST_KEY
        // reaches this activity. With this as owner, delivery waits until the activity is at least
        // started.
        supportFragmentManager.setFragmentResultListener(DeviceLimitDialogFragment.REQUEST_KEY, this) { _, result ->
            when (result.getString(DeviceLimitDialogFragment.KEY_RESULT_ACTION)) {
                // Replace keeps loading shown while the presenter replaces the chosen device
                // session. Any other result clears the device session and restores the form.
                DeviceLimitDialogFragment.RESULT_REPLACE -> {
                    showLoading()
                    presenter.replaceDevice(result.getString(DeviceLimitDialogFragment.KEY_RESULT_SESSION_ID).orEmpty())
                }
                else -> {
                    presenter.deviceSessionManager().clear()
                    resetLoginState()
                }
            }
        }
        DeviceLimitDialogFragment.newInstance(session.maxDevices, session.devices)
            .show(supportFragmentManager, DeviceLimitDialogFragment.REQUEST_KEY)
    }

    override fun showSessionError(message: String, allowRestore: Boolean) {
        showError(message)
        // When restore is allowed, the session that deviceSessionManager returns for the current
        // time, if any, reopens the replacement dialog.
        if (allowRestore) presenter.deviceSessionManager().activeSession(System.currentTimeMillis())?.let(::showDeviceReplacement)
    }

    override fun onLoginCompleted(userId: String) {
        // The bind outlives this screen; a bind kept from an earlier sign-in is sent again too.
        val code = referralCode.orEmpty()
        // applicationContext is used rather than this because the coroutine runs past finish. An
        // empty string is sent when no code was typed.
        ProcessLifecycleOwner.get().lifecycleScope.launch {
            acceptAfterLogin(applicationContext, ReferralOwnerProvider().capture(), code)
        }
        // Callers read the new user id from EXTRA_USER_ID in the result.
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_USER_ID, userId))
        finish()
    }

    companion object {
        const val EXTRA_USER_ID = "login_user_id"
        private const val KEY_PENDING_STATE = "key_pending_wechat_login_state"
        private const val RESEND_INTERVAL_MS = 60_000L
        private val PHONE = Regex("^1\\d{10}$")

        @JvmStatic
        fun newIntent(context: Context): Intent = Intent(context, LoginActivity::class.java)

        /**
         * An alias of newIntent that builds the same Intent.
         */
        @JvmStatic
        fun createIntent(context: Context): Intent = newIntent(context)

        /** The invitation code may be typed while the campaign the screen showed has not ended. */
        @JvmStatic
        fun isReferralEditable(activity: LoginActivity): Boolean =
            activity.referralTimestamp > activity.shareBranding.currentTimeMillis()
    }
}
