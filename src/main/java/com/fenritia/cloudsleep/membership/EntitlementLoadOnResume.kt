/*
 * Exposes the entitlement fetch as a suspending operator that is invoked with a CoroutineScope
 * receiver.
 */
package com.fenritia.cloudsleep.membership

import kotlinx.coroutines.CoroutineScope

/** 返回前台时刷新 entitlement，忽略拉取失败。 */
internal class EntitlementLoadOnResume {
    suspend operator fun CoroutineScope.invoke() {
        runCatching { MembershipManager.fetchEntitlement() }
    }
}
