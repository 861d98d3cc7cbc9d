/*
 * Asks the server for a pending gift popup and shows it on the activity when one applies. A
 * response is used only if its code is 200 and the same account is still signed in. A usable popup
 * is shown unless the activity is finishing or destroyed, and a no-popup answer only records the
 * account key. The finally block releases the coordinator's in-flight query state, but only while
 * the tracked query job is this coroutine.
 */
package com.fenritia.cloudsleep.membership

import android.app.Activity
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import com.fenritia.cloudsleep.utils.UserSession
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class TryShowGiftPopupJob(
    private val accountKey: String,
    private val activity: Activity,
    private val owner: LifecycleOwner,
    private val source: String
) {
    suspend fun run(scope: CoroutineScope) {
        // This job is captured so the finally block leaves alone any state that a newer query now
        // owns.
        val currentJob = scope.coroutineContext[Job]
        try {
            try {
                val response = MembershipManager.repository.fetchGiftPopup()
                val popup = response.data
                // Ignore failed queries and results for an account that is no longer signed in.
                if (response.code == HttpURLConnection.HTTP_OK &&
                    MembershipGiftPopupCoordinator.accountKeyOf(UserSession.current()) == accountKey
                ) {
                    if (popup != null && popup.shouldShow && popup.popupKey.isNotBlank()) {
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            // The key is recorded only when the popup can actually be shown; if
                            // the activity is gone, it stays unrecorded.
                            MembershipGiftPopupCoordinator.lastAccountKey = accountKey
                            MembershipGiftPopupCoordinator.show(activity, owner, popup, accountKey)
                        }
                    } else {
                        MembershipGiftPopupCoordinator.lastAccountKey = accountKey
                    }
                }
            } catch (error: Exception) {
                // Cancellation propagates, while other errors are logged along with the source
                // that triggered the query.
                if (error is CancellationException) throw error
                Log.w("MembershipGiftPopup", "gift popup query failed, source=$source", error)
            }
        } finally {
            // Only reset the query state if it still belongs to this job.
            if (MembershipGiftPopupCoordinator.queryJob === currentJob) {
                MembershipGiftPopupCoordinator.queryInFlight = false
                MembershipGiftPopupCoordinator.queryJob = null
            }
        }
    }
}
