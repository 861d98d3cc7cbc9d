/*
 * Asks the device session manager to replace the given session and, on success, completes login;
 * each catch block turns its kind of failure into a session error or a device-replacement prompt.
 */
package com.fenritia.cloudsleep.login

import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.network.error.ApiErrorKind
import com.fenritia.cloudsleep.network.error.ApiFailureException
import com.fenritia.cloudsleep.session.device.DeviceSessionFlowException
import com.fenritia.cloudsleep.network.error.ApiError

internal suspend fun LoginPresenter.replaceDeviceSession(sessionId: String) {
    try {
        val success = deviceSessionManager().replaceSession(sessionId, System.currentTimeMillis())
        // Any loginMethod other than "wechat" is treated as "code".
        val method = if (success.loginMethod == "wechat") "wechat" else "code"
        completeLogin(success.accessToken, success.userId, success.phone.orEmpty(), method)
    } catch (error: ApiFailureException) {
        if (!isAttached) return
        val activeSession = deviceSessionManager().activeSession(System.currentTimeMillis())
        // The replacement prompt is shown again only when the limit is still exceeded and an
        // active session is known; otherwise the error is shown, allowing restore if a session
        // exists.
        if (error.apiError.code == "DEVICE_LIMIT_EXCEEDED" && activeSession != null) {
            view?.showDeviceReplacement(activeSession)
        } else {
            val activeSessionExists = deviceSessionManager().activeSession(System.currentTimeMillis()) != null
            view?.showSessionError(error.apiError.userMessageFor(R.string.login_replace_device_failed), activeSessionExists)
        }
    } catch (error: DeviceSessionFlowException) {
        if (!isAttached) return
        // The flow failure's reason becomes a business error code, so it goes through the same
        // user-message lookup as server errors.
        val apiError = ApiError(
            kind = ApiErrorKind.BUSINESS,
            code = error.reason,
        )
        view?.showSessionError(
            apiError.userMessageFor(R.string.login_replace_device_failed),
            deviceSessionManager().activeSession(System.currentTimeMillis()) != null,
        )
    } catch (error: Throwable) {
        if (!isAttached) return
        view?.showSessionError(error.errorMessageFor(R.string.login_replace_device_failed), allowRestore = true)
    }
}
