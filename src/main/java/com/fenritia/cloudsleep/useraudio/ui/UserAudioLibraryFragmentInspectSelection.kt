/*
 * Runs a picked selection against the remaining quota and client config, then acts on the result
 * only if the view model's identity still matches the one passed in. If the identity changed, any
 * batch selections are handed back to applyBatch, a toast is shown, and the function returns
 * early. Otherwise it shows the optional result message and, for a batch that needs naming, opens
 * the naming dialog. The finally block clears the loading flag and re-renders repository state on
 * every exit path.
 */
package com.fenritia.cloudsleep.useraudio.ui

import android.os.Bundle
import com.google.gson.Gson
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.useraudio.data.UserAudioContent
import com.fenritia.cloudsleep.useraudio.data.UserAudioIdentity
import com.fenritia.cloudsleep.useraudio.selection.BatchSelectionResult
import com.fenritia.cloudsleep.useraudio.selection.UserAudioSelection
import messages.SelectionMessageBuilder
import com.fenritia.cloudsleep.utils.ToastUtils

internal suspend fun UserAudioLibraryFragment.inspectSelection(
    picked: UserAudioSelection,
    content: UserAudioContent,
    identity: UserAudioIdentity,
) {
    // This check sits before the try, so a null state throws IllegalStateException without
    // reaching the finally block, and loading is left unchanged.
    checkNotNull(content.state)
    try {
        val result = selectionHandler.value.select(
            selection = picked,
            remaining = content.state.quota.remaining,
            clientConfig = content.state.clientConfig,
        )
        // The identity changed while selecting: release the batch and tell the user.
        if (viewModel().currentIdentity() != identity) {
            (result as? BatchSelectionResult)?.let {
                selectionHandler.value.applyBatch(it.selections)
            }
            ToastUtils.show(getString(R.string.user_audio_library_identity_changed))
            return
        }
        // When build returns null no toast is shown; otherwise the message arguments are spread
        // into the format string.
        SelectionMessageBuilder.build(result, content.state.clientConfig)?.let { message ->
            ToastUtils.show(
                getString(
                    message.messageRes,
                    *message.messageArgs.toTypedArray(),
                ),
            )
        }
        if (result is BatchSelectionResult && result.needsNaming) {
            UserAudioBatchNamingDialogFragment().apply {
                arguments = Bundle().apply {
                    // The selections are passed as a JSON string so they fit in the Bundle, along
                    // with the owner id and generation of the identity that made them.
                    putString("selections", Gson().toJson(result.selections))
                    putString("owner", identity.userId)
                    putLong("generation", identity.generation)
                }
            }.show(childFragmentManager, "user_audio_batch_naming")
        }
    } finally {
        loading = false
        // The function suspends, so the view may have been destroyed by the time it resumes;
        // rendering is skipped in that case.
        if (view != null) {
            renderRepositoryState(viewModel().repositoryState.value)
        }
    }
}
