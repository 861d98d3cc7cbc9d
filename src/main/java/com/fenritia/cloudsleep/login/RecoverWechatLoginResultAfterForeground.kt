/*
 * Polls OrderResultFlows.pendingResult every 300 ms for about 8 s and hands the first non-null
 * result to handleOrderResult. If nothing arrives while a WeChat login is still pending with a
 * blank request id, it clears wechatPending and resets the login state.
 */
package com.fenritia.cloudsleep.login

import android.util.Log
import com.fenritia.cloudsleep.membership.OrderResultFlows
import kotlinx.coroutines.delay

/** 回到前台后在 8 秒内轮询补取微信登录结果；超时仍未取得时重置登录状态。 */
internal suspend fun LoginActivity.recoverWechatLoginResultAfterForeground() {
    val recoveryStartedAt = System.currentTimeMillis()
    // Elapsed time is checked before each wait, so the last poll lands just after 8 s: checks at
    // 0, 300, … 7800 ms give about 27 polls, the last near 8100 ms.
    while (System.currentTimeMillis() - recoveryStartedAt < 8_000L) {
        delay(300L)
        val recoveredResult = OrderResultFlows.pendingResult()
        if (recoveredResult == null) {
            continue
        }
        handleOrderResult(recoveredResult)
        return
    }
    if (wechatPending && loginMethod == LoginActivity.LoginMethod.WECHAT && wechatRequestId.isBlank()) {
        Log.w("LoginActivity", "wechat result recovery timed out")
        wechatPending = false
        resetLoginState()
    }
}
