package com.fenritia.cloudsleep.login

import androidx.annotation.StringRes
import appcontext.AppContextHolder
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.database.audio.SoundingTimeRecordModel
import com.fenritia.cloudsleep.database.audio.SimpleMixAudioModel
import com.fenritia.cloudsleep.database.audio.MixAudioCacheModel
import com.fenritia.cloudsleep.database.user.UserInfoLocalModel
import com.fenritia.cloudsleep.network.error.ApiError
import com.fenritia.cloudsleep.network.error.ApiErrorMapper
import com.fenritia.cloudsleep.profile.UserInfo
import com.fenritia.cloudsleep.session.SessionManager
import com.fenritia.cloudsleep.session.UserSessionManager
import com.fenritia.cloudsleep.session.device.DeviceLimitSession
import com.fenritia.cloudsleep.session.device.DeviceSessionManager
import com.fenritia.cloudsleep.utils.UserSession
import com.tellalor.mvp.BasePresenter
import com.tellalor.mvp.IView
import kotlinx.coroutines.launch

/** What the login screen shows for its presenter. */
interface LoginView : IView {
    fun showSuccess(message: String)
    fun showError(message: String)
    fun showLoginError(message: String, errorCode: String?)
    fun showBindPhone(data: WechatLoginData)
    fun showBindPhoneNotice(expiresAt: Long?, bindToken: String)
    fun showDeviceReplacement(session: DeviceLimitSession)
    fun showSessionError(message: String, allowRestore: Boolean)
    fun onLoginCompleted(userId: String)
}

/**
 * Sign-in by SMS code or WeChat: each step (RequestSendCode, LoginByCode, LoginByWechatCode,
 * BindWechatPhone, ReplaceDeviceSession, ReactivateAccount) ends in [completeLogin] or an answer
 * shown on the view. [completeLogin] keeps the account (UserSession, user_info), sends the guest's
 * favourite mixes to it and clears the legacy guest copies, then lets the session start.
 */
class LoginPresenter : BasePresenter<LoginView, LoginModel>() {

    val isAttached: Boolean get() = hasView()

    internal val mixAudioModel = lazy { SimpleMixAudioModel() }
    internal val mixAudioCacheModel = lazy { MixAudioCacheModel() }
    internal val soundingTimeModel = lazy { SoundingTimeRecordModel() }
    internal val userInfoModel = lazy { UserInfoLocalModel() }
    internal val backfillCoordinator = LegacyUsageBackfill
    private val deviceSessions by lazy { DeviceSessionManager(model) }

    override fun createModel(): LoginModel = LoginModel()

    fun apiService(): LoginModel = model

    internal fun deviceSessionManager(): DeviceSessionManager = deviceSessions

    fun sendCode(phone: String) = scope.launch { requestSendCode(phone) }

    fun login(phone: String, code: String) = scope.launch { loginByCode(phone, code) }

    fun loginWithWechat(code: String) = scope.launch { loginByWechatCode(code) }

    fun bindPhone(bindToken: String, phone: String, code: String) = scope.launch { bindWechatPhone(bindToken, phone, code) }

    fun replaceDevice(sessionId: String) = scope.launch { replaceDeviceSession(sessionId) }

    /**
     * The answers that are steps rather than errors: a device limit (the replacement choice) and
     * a deactivated account (reactivated at once, signing in by the same method). True when
     * handled.
     */
    internal suspend fun handleSpecialFailure(response: LoginResponse<*>): Boolean {
        val payload = response.payload ?: return false
        return when (response.message) {
            "DEVICE_LIMIT_EXCEEDED" -> {
                val session = deviceSessionManager().begin(payload, System.currentTimeMillis())
                view?.showDeviceReplacement(session)
                true
            }
            "ACCOUNT_DEACTIVATED" -> {
                val method = if ((view as? LoginActivity)?.loginMethod == LoginActivity.LoginMethod.WECHAT) "wechat" else "code"
                reactivateAccount(
                    payload.get("reactivationToken")?.asString.orEmpty(),
                    payload.get("mode")?.asString.orEmpty(),
                    method,
                )
                true
            }
            else -> false
        }
    }

    /** Keeps the signed-in account and hands the guest's local data over to it. */
    internal suspend fun completeLogin(token: String, userId: String, phone: String, method: String) {
        deviceSessionManager().clear()
        UserSession.saveString("key_auth_token", token)
        UserSession.saveString("key_auth_user_id", userId)
        UserSession.saveString("key_login_method", method)
        SessionManager.onAccountChanged()
        persistUserInfo(UserInfo(userId, "", phone, 0, 0, 0, "", 0, "", "", false))
        runCatching {
            val payload = buildSyncFavoritesPayload()
            val response = apiService().syncFavorites(token, payload)
            if (response.code == 200) {
                clearLegacyGuestMixesAfterSync()
                if (payload.timeRange.sendTimeRange) setLegacyUsageBackfillDone(true)
                updateLocalDataSynced(userId)
            }
        }
        UserSessionManager.initSessionOnAppOpen("login")
        view?.showSuccess(R.string.login_success.stringRes())
        view?.onLoginCompleted(userId)
    }
}

/** Whether the local listening total was already sent to an account. */
internal object LegacyUsageBackfill {
    fun isBackfillDone(): Boolean = isLegacyUsageBackfillDone()
}

/** What a successful sign-in sends of the guest's data. */
data class SyncPayload(
    val mixesJson: String,
    val localTotal: Long?,
    val favoriteCount: Int,
    val timeRange: SyncTimeRange,
)

data class SyncTimeRange(val localTotal: Long?, val sendTimeRange: Boolean)

internal fun Int.stringRes(): String = AppContextHolder.context?.getString(this).orEmpty()

/** The user's text for a refused call: the server's error code's, its own text, or [fallback]. */
internal fun LoginResponse<*>.messageFor(@StringRes fallback: Int): String = toApiError().userMessageFor(fallback)

internal fun Throwable.errorMessageFor(@StringRes fallback: Int): String = ApiErrorMapper.map(this).userMessageFor(fallback)
