/*
 * Requests a verification code for the phone; success shows a message, and failure resets the
 * LoginActivity's sending state, loading indicator and input.
 */
package com.fenritia.cloudsleep.login

import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.utils.ToastUtils

internal suspend fun LoginPresenter.requestSendCode(phone: String) {
    try {
        val response = apiService().sendCode(phone)
        if (!isAttached) return
        if (response.code == 200) {
            // Success leaves isSending and the input unchanged here; only the failure paths reset
            // them.
            view?.showSuccess(R.string.login_code_sent.stringRes())
        } else {
            // The failure paths cast the view to LoginActivity and return early when there is no
            // view.
            val loginActivity = (view ?: return) as LoginActivity
            loginActivity.isSending = false
            ToastUtils.show(loginActivity, response.messageFor(R.string.login_code_send_failed))
            loginActivity.hideLoading()
            loginActivity.enableInput()
        }
    } catch (e: Exception) {
        if (!isAttached) return
        val loginActivity = (view ?: return) as LoginActivity
        loginActivity.isSending = false
        ToastUtils.show(loginActivity, e.errorMessageFor(R.string.login_code_send_failed))
        loginActivity.hideLoading()
        loginActivity.enableInput()
    }
}
