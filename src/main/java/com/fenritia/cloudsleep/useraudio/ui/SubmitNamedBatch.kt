/*
 * Submits the selections for upload under one owner with normalized names, then drops that owner
 * from the queue.
 */
package com.fenritia.cloudsleep.useraudio.ui

import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.useraudio.selection.SelectionItem
import com.fenritia.cloudsleep.useraudio.selection.normalizedName
import com.fenritia.cloudsleep.utils.ToastUtils
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun UserAudioLibraryFragment.submitNamedBatch(selections: List<SelectionItem>, owner: String) {
    try {
        uploadManager.submit(owner, selections.map { it.copy(name = normalizedName(it.name)) })
        // Runs only after submit returns, so a failed submit leaves the owner queued.
        uploadQueue.forget(owner)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not treated as a failed submit.
        throw e
    } catch (e: Exception) {
        // On failure the selections are dropped and the user is told
        selectionHandler.value.clear(selections)
        ToastUtils.show(getString(R.string.user_audio_batch_submit_failed))
    }
}
