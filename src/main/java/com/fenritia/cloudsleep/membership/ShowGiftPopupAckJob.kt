/*
 * Sends the acknowledgement for a shown gift popup and updates the dialog to match the result. The
 * request counts as acknowledged only when three things hold: the signed-in account still matches
 * the key captured at the start, the response code is 200, and the body reports it acknowledged.
 * Otherwise the confirm button is re-enabled so the user can retry. On success it sets the shared
 * flag, closes the dialog and refreshes entitlement.
 */
package com.fenritia.cloudsleep.membership

import android.app.Dialog
import android.util.Log
import android.widget.TextView
import com.fenritia.cloudsleep.utils.UserSession
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ShowGiftPopupAckJob(
    private val popup: MembershipGiftPopupInfo,
    private val accountKey: String,
    private val acknowledgedByServer: Ref.BooleanRef,
    private val dialog: Dialog,
    private val confirmButton: TextView
) {
    suspend fun run(scope: CoroutineScope) {
        // This job is captured so the finally block can compare it by identity with the
        // coordinator's tracked ack job.
        val currentJob = scope.coroutineContext[Job]
        try {
            val acknowledged = try {
                val response = MembershipManager.repository.acknowledgeGiftPopup(popup.popupKey)
                // The result only counts if the same account is still signed in.
                val body = response.takeIf { candidate ->
                    MembershipGiftPopupCoordinator.accountKeyOf(UserSession.current()) == accountKey &&
                        candidate.code == HttpURLConnection.HTTP_OK
                }?.data
                body?.acknowledged == true
            } catch (error: Exception) {
                // Cancellation is rethrown so the coroutine stops, while every other failure
                // counts as not acknowledged.
                if (error is CancellationException) throw error
                Log.w("MembershipGiftPopup", "gift popup acknowledgement request failed", error)
                false
            }
            if (!acknowledged) {
                if (dialog.isShowing && MembershipGiftPopupCoordinator.accountKeyOf(UserSession.current()) == accountKey) {
                    Log.w("MembershipGiftPopup", "gift popup acknowledgement failed; keeping dialog for retry")
                    confirmButton.isEnabled = true
                    confirmButton.alpha = 1f
                }
                return
            }
            // The shared flag lets any holder of the same Ref see that the server accepted the
            // acknowledgement.
            acknowledgedByServer.element = true
            dialog.dismiss()
            // A failed refresh is only logged, because the acknowledgement has already succeeded.
            runCatching { MembershipManager.refreshEntitlement() }
                .onFailure { error -> Log.w("MembershipGiftPopup", "membership refresh after popup ack failed", error) }
        } finally {
            // Only clear the tracked job if it is still this one.
            if (MembershipGiftPopupCoordinator.ackJob === currentJob) MembershipGiftPopupCoordinator.ackJob = null
        }
    }
}
