/*
 * Collects OrderResultFlows.results and passes each result, in emission order, to
 * handleOrderResult; it suspends until the flow ends or the coroutine is cancelled.
 */
package com.fenritia.cloudsleep.login

import com.fenritia.cloudsleep.membership.OrderResultFlows

/** 持续收集微信登录结果，并交给登录页处理。 */
internal suspend fun LoginActivity.collectWechatLoginResults() {
    OrderResultFlows.results.collect { result ->
        this.handleOrderResult(result)
    }
}
