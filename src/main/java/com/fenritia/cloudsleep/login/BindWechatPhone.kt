/*
 * Sends the pending bind token with the phone and code, then either shows the bind-phone step
 * again, reports a failure, or completes login with method "wechat".
 */
package com.fenritia.cloudsleep.login

import com.fenritia.cloudsleep.R

internal suspend fun LoginPresenter.bindWechatPhone(bindToken: String, phone: String, code: String) {
    try {
        val response = apiService().bindWechatPhone(pendingBindToken = bindToken, phone = phone, code = code)
        // If isAttached is false once the request returns, nothing is shown.
        if (!isAttached) return
        val data = response.data
        if (data?.needsBindPhone == true && data.pendingBindToken.isNotBlank()) {
            view?.showBindPhone(data)
            return
        }
        val token = data?.accessToken
        // A 200 code is not enough: null data or a blank token also counts as failure, and
        // handleSpecialFailure gets the first chance to handle it.
        if (response.code != 200 || data == null || token.isNullOrBlank()) {
            if (handleSpecialFailure(response)) return
            view?.showLoginError(response.messageFor(R.string.bind_phone_failed), response.message)
            return
        }
        completeLogin(token, data.userId, phone, "wechat")
    } catch (e: Throwable) {
        if (!isAttached) return
        view?.showError(e.errorMessageFor(R.string.bind_phone_failed))
    }
}
