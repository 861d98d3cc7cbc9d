/*
 * Cancels one outbox upload and removes its owner's entry from the upload queue, showing a retry
 * toast on failure. Whatever the outcome, outboxJob is cleared and the outbox view is refreshed.
 */
package com.fenritia.cloudsleep.useraudio.ui

import com.fenritia.cloudsleep.R
import kotlinx.coroutines.CoroutineScope
import useraudiostore.UploadTask
import com.fenritia.cloudsleep.utils.ToastUtils
import java.util.concurrent.CancellationException

internal class CancelOutboxAction(
    private val fragment: UserAudioLibraryFragment,
    private val outbox: UploadTask,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            fragment.uploadManager.cancelUpload(outbox.outboxId)
            fragment.uploadQueue.remove(outbox.ownerUserId)
        } catch (e: CancellationException) {
            // Rethrown so cancellation is not reported as an upload failure.
            throw e
        } catch (e: Exception) {
            ToastUtils.show(fragment.getString(R.string.user_audio_upload_failed_retry))
        } finally {
            fragment.outboxJob = null
            if (fragment.view != null) fragment.updateOutboxView()
        }
    }
}
