/*
 * Posts a wechat authorization code as JSON and picks one outcome: the pending bind-phone step, a
 * server error, a bind-token notice, or completeLogin with method "wechat".
 */
package com.fenritia.cloudsleep.login

import android.util.Log

import api.BaseUrlProvider
import com.fenritia.cloudsleep.R

import org.json.JSONObject

internal suspend fun LoginPresenter.loginByWechatCode(code: String) {
    try {
        val response = apiService().postJson<WechatLoginData>(
            BaseUrlProvider.url("/api/user/wechat-login"),
            JSONObject().put("code", code).toString(),
            caller = "LoginModel.wechatLogin",
        )
        // Only codes and presence flags are logged, not the token value.
        Log.i(
            "LoginPresenter",
            "wechat login response apiCode=${response.code} errorCode=${response.message.orEmpty()} " +
                "hasData=${response.data != null} hasToken=${response.data?.accessToken?.isNotBlank() == true} " +
                "needBindPhone=${response.data?.needBindPhone == true}"
        )
        if (!isAttached) return
        val data = response.data
        // needsBindPhone with a pending token is checked before the 200 check, so the bind step is
        // shown whatever the response code.
        if (data?.needsBindPhone == true && data.pendingBindToken.isNotBlank()) {
            view?.showBindPhone(data)
            return
        }
        if (response.code != 200 || data == null) {
            if (handleSpecialFailure(response)) return
            view?.showLoginError(response.messageFor(R.string.wechat_login_failed), response.message)
            return
        }
        // A second flag, needBindPhone, uses bindToken instead; when bindToken is blank this is
        // reported as WECHAT_BIND_TOKEN_EXPIRED.
        if (data.needBindPhone) {
            if (data.bindToken.isNotBlank()) {
                view?.showBindPhoneNotice(data.bindTokenExpiresAt, data.bindToken)
            } else {
                view?.showLoginError(R.string.wx_scan_failed.stringRes(), "WECHAT_BIND_TOKEN_EXPIRED")
            }
            return
        }
        if (data.accessToken.isBlank()) {
            view?.showError(R.string.wechat_login_failed.stringRes())
            return
        }
        completeLogin(data.accessToken, data.userId, data.phone.orEmpty(), "wechat")
    } catch (e: Throwable) {
        // This runs before the attach check, so the failure is logged even after the view is gone.
        Log.e("LoginPresenter", "wechat login request failed", e)
        if (!isAttached) return
        view?.showError(e.errorMessageFor(R.string.wechat_login_failed))
    }
}
