/*
 * Refreshes the library through the repository, then settles the swipe-refresh indicator with the
 * outcome. The indicator is only touched if the fragment still has the same binding and identity,
 * and a refresh is still pending.
 */
package com.fenritia.cloudsleep.useraudio.ui

import com.fenritia.cloudsleep.databinding.FragmentSoundTabBinding
import com.fenritia.cloudsleep.useraudio.data.UserAudioContent
import com.fenritia.cloudsleep.useraudio.data.UserAudioIdentity

internal suspend fun UserAudioLibraryFragment.requestRefreshState(
    identity: UserAudioIdentity?,
    allowIdentityRefresh: Boolean,
    refreshBinding: FragmentSoundTabBinding,
) {
    runCatching {
        val content = repository().state.value as? UserAudioContent
        // A null identity never matches, so with identity refresh allowed it forces
        // refreshIdentity.
        val contentMatchesIdentity = identity != null && content?.owner?.userId == identity.userId
        val result = if (allowIdentityRefresh && !contentMatchesIdentity) {
            repository().refreshIdentity()
        } else {
            repository().loadContent()
        }
        result.isSuccess
    }.onSuccess { success ->
        finishRefresh(refreshBinding, identity, success = success)
    }.onFailure { failure ->
        finishRefresh(refreshBinding, identity, success = false)
        // The indicator is settled as failed before the exception, including cancellation,
        // propagates.
        throw failure
    }
}

private fun UserAudioLibraryFragment.finishRefresh(
    refreshBinding: FragmentSoundTabBinding,
    identity: UserAudioIdentity?,
    success: Boolean,
) {
    // Stale completions from a replaced view, a changed identity or an already finished refresh
    // are dropped.
    if (binding !== refreshBinding || currentIdentity != identity || !refreshPending) {
        return
    }
    refreshPending = false
    requireBinding().swipeRefresh.finishRefresh(success)
}
