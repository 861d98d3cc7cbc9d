/*
 * Reactivates an account with its token and mode and, when a token comes back, completes login
 * with a resolved method.
 */
package com.fenritia.cloudsleep.login

import com.fenritia.cloudsleep.R

internal suspend fun LoginPresenter.reactivateAccount(
    reactivationToken: String,
    mode: String,
    fallbackLoginMethod: String,
) {
    try {
        val response = apiService().reactivate(reactivationToken, mode)
        val data = response.data
        val token = data?.accessToken
        // A non-200 code, missing data and a blank token all count as failure.
        if (response.code != 200 || data == null || token.isNullOrBlank()) {
            if (handleSpecialFailure(response)) return
            view?.showLoginError(response.messageFor(R.string.login_reactivate_failed), response.message)
            return
        }
        // The server's login method wins; the caller's is only used when the server gives neither.
        val method = when {
            // For example, loginMethod "sms" with fallback "wechat" gives "wechat"; with fallback
            // "code" or any other value it gives "code".
            data.loginMethod == "wechat" -> "wechat"
            data.loginMethod == "code" -> "code"
            fallbackLoginMethod == "wechat" -> "wechat"
            else -> "code"
        }
        completeLogin(token, data.userId, data.phone.orEmpty(), method)
    } catch (e: Throwable) {
        if (!isAttached) return
        view?.showError(e.errorMessageFor(R.string.login_reactivate_failed))
    }
}
