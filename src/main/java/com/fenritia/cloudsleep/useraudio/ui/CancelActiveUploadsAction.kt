/*
 * Cancels each active upload for one identity and then drops that user's queue entry. The
 * repository's current identity is checked before each step, so an account switch stops the work.
 * Failures other than coroutine cancellation show a retry toast.
 */
package com.fenritia.cloudsleep.useraudio.ui

import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.useraudio.data.UserAudioIdentity
import kotlinx.coroutines.CoroutineScope
import useraudiostore.UploadTask
import com.fenritia.cloudsleep.utils.ToastUtils
import java.util.concurrent.CancellationException

internal class CancelActiveUploadsAction(
    private val active: List<UploadTask>,
    private val fragment: UserAudioLibraryFragment,
    private val identity: UserAudioIdentity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            for (it in active) {
                // The identity is checked again before every cancel, so later tasks are not
                // cancelled once a different account is active.
                if (fragment.repository.currentIdentity() != identity) break
                fragment.uploadManager.cancelUpload(it.outboxId)
            }
            if (fragment.repository.currentIdentity() == identity) {
                fragment.uploadQueue.remove(identity.userId)
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation spreads upward instead of showing the
            // failure toast.
            throw e
        } catch (e: Exception) {
            ToastUtils.show(fragment.getString(R.string.user_audio_upload_failed_retry))
        } finally {
            // This runs on success, failure and cancellation, so the cancelling flag is always
            // cleared; the re-render is skipped once the fragment's view is gone.
            fragment.cancelling = false
            if (fragment.view != null) fragment.renderState(fragment.repository.stateHolder.state.value)
        }
    }
}
