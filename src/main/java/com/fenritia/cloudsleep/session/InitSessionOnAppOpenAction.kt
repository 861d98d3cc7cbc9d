package com.fenritia.cloudsleep.session

import android.util.Log
import com.fenritia.cloudsleep.membership.MembershipManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred

internal class InitSessionOnAppOpenAction(
        private val initialization: Deferred<*>,
        private val source: String,
) {
    /**
     * Entitlement is fetched only after initialization completes; any failure other than
     * cancellation is logged by type only and not rethrown.
     */
    suspend fun run() {
        runCatching {
            initialization.await()
            MembershipManager.fetchEntitlement()
        }.onFailure { error ->
            if (error is CancellationException) throw error
            Log.w("UserSessionManager", "initSessionOnAppOpen failed source=$source type=${error.javaClass.simpleName}")
        }
    }
}
