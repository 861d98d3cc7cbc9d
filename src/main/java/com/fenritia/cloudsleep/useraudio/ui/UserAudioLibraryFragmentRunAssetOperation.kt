/*
 * Runs one suspending asset operation for an identity, turning any failure other than cancellation
 * into a toast plus a recorded repository failure, then clears the current asset job and
 * re-renders.
 */
package com.fenritia.cloudsleep.useraudio.ui

import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.useraudio.data.UserAudioIdentity
import java.util.concurrent.CancellationException
import com.fenritia.cloudsleep.utils.ToastUtils

internal suspend fun UserAudioLibraryFragment.runAssetOperation(
    operation: suspend (UserAudioIdentity) -> Unit,
    identity: UserAudioIdentity,
) {
    try {
        operation(identity)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        ToastUtils.show(getString(R.string.user_audio_toast_operation_failed))
        repository().recordFailure(identity)
    } finally {
        // Cleared on every exit, including cancellation. Rendering is skipped once the view is
        // gone.
        assetJob = null
        if (view != null) renderContent()
    }
}
