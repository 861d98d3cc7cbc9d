package com.fenritia.cloudsleep.membership

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.fenritia.cloudsleep.utils.UserSession
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * A WeChat answer handed back to the app. A payment's carries its order ([orderId], from the
 * request's extData) and WeChat's errCode as [resultCode] (0 done, -2 cancelled, else failed); a
 * sign-in's has a blank orderId, WeChat's authorization [authCode] and the request's [state].
 */
data class OrderResult(
    val orderId: String,
    val resultCode: Int,
    val authCode: String? = null,
    val state: String? = null,
)

/**
 * The hub between WeChat's callback activities (WXEntryActivity, WXPayEntryActivity) and the
 * screens waiting for them: each answer is emitted on [results]. A sign-in answer is also kept
 * until it is taken, so that a login screen that was not collecting when it came (the app was in
 * the background) still finds it through [pendingResult].
 */
object OrderResultFlows {

    private const val TAG = "OrderResultFlows"
    private const val KEY_RESULT = "key_pending_wechat_login_result"
    private const val KEY_ERR_CODE = "key_pending_wechat_login_result_err_code"
    private const val KEY_CODE = "key_pending_wechat_login_result_code"
    private const val KEY_STATE = "key_pending_wechat_login_result_state"

    private val _results = MutableSharedFlow<OrderResult>(extraBufferCapacity = 16)
    val results: SharedFlow<OrderResult> = _results.asSharedFlow()

    /** WXEntryActivity's intent: a sign-in answer, or a payment's routed there. */
    fun handleCallback(activity: Activity, intent: Intent): Boolean {
        val extras = intent.extras ?: return false
        return when (extras.getInt("_wxapi_command_type")) {
            ConstantsAPI.COMMAND_SENDAUTH -> {
                val resp = SendAuth.Resp(extras)
                Log.i(TAG, "auth callback errCode=${resp.errCode}")
                val result = OrderResult("", resp.errCode, resp.code, resp.state)
                UserSession.putBoolean(KEY_RESULT, true)
                UserSession.saveString(KEY_ERR_CODE, resp.errCode.toString())
                UserSession.saveString(KEY_CODE, resp.code.orEmpty())
                UserSession.saveString(KEY_STATE, resp.state.orEmpty())
                _results.tryEmit(result)
                true
            }
            ConstantsAPI.COMMAND_PAY_BY_WX -> handlePayCallback(activity, intent)
            else -> false
        }
    }

    /** WXPayEntryActivity's intent: a payment answer for the order in its extData. */
    fun handlePayCallback(activity: Activity, intent: Intent): Boolean {
        val extras = intent.extras ?: return false
        if (extras.getInt("_wxapi_command_type") != ConstantsAPI.COMMAND_PAY_BY_WX) return false
        val resp = PayResp().apply { fromBundle(extras) }
        Log.i(TAG, "pay callback errCode=${resp.errCode}")
        val orderId = resp.extData?.takeIf { it.isNotBlank() }
            ?: UserSession.getString("key_pending_wechat_pay_order_id", "").orEmpty()
        return _results.tryEmit(OrderResult(orderId, resp.errCode))
    }

    /** The kept sign-in answer, taken (it is returned once), or null when none came. */
    fun pendingResult(): OrderResult? {
        if (!UserSession.getBoolean(KEY_RESULT, false)) return null
        val result = OrderResult(
            orderId = "",
            resultCode = UserSession.getString(KEY_ERR_CODE, null)?.toIntOrNull() ?: -1,
            authCode = UserSession.getString(KEY_CODE, null)?.ifBlank { null },
            state = UserSession.getString(KEY_STATE, null)?.ifBlank { null },
        )
        listOf(KEY_RESULT, KEY_ERR_CODE, KEY_CODE, KEY_STATE).forEach(UserSession::remove)
        return result
    }
}
