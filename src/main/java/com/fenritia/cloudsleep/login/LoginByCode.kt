/*
 * Logs in with a phone and verify code, then goes to the bind-phone step, an error, or
 * completeLogin with method "code".
 */
package com.fenritia.cloudsleep.login

import com.fenritia.cloudsleep.R

internal suspend fun LoginPresenter.loginByCode(phone: String, code: String) {
    try {
        val response = apiService().loginByCode(phone = phone, verifyCode = code)
        if (!isAttached) return
        val data = response.data
        // showBindPhone takes a WechatLoginData, so this response's bind fields are wrapped with
        // fixed values in the other positions.
        if (data?.needsBindPhone == true && data.bindToken.isNotBlank()) {
            view?.showBindPhone(
                WechatLoginData(
                    "", "", "code", false, null, false, "", 0L, true,
                    data.bindTokenExpiresAt, data.bindPhoneHint, data.bindToken, data.bindPhoneNotice,
                )
            )
            return
        }
        if (response.code != 200) {
            if (handleSpecialFailure(response)) return
            view?.showLoginError(response.messageFor(R.string.login_failed), response.message)
            return
        }
        // A 200 reply with a blank token shows the plain login-failed text, not the server
        // message.
        val token = data?.accessToken.orEmpty()
        if (token.isBlank()) {
            view?.showError(R.string.login_failed.stringRes())
            return
        }
        completeLogin(token, data?.userId.orEmpty(), phone, "code")
    } catch (e: Exception) {
        if (!isAttached) return
        view?.showError(e.errorMessageFor(R.string.login_failed))
    }
}
