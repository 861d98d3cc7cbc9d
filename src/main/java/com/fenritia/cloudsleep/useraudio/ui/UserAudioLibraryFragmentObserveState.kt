/*
 * Suspending collectors that feed the fragment from flows: state events, repository state, session
 * state, and the combined pending selections and permissions, which update activeServices. Each
 * call suspends for as long as its collection runs, so each needs its own coroutine.
 */
package com.fenritia.cloudsleep.useraudio.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.fenritia.cloudsleep.session.SessionManager
import kotlinx.coroutines.flow.combine

internal suspend fun UserAudioLibraryFragment.observeStateEvents() {
    // Collection is cancelled when the view drops below RESUMED and restarts on the next resume.
    viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        viewModel().stateEvents.collect { observeStateEvent(it) }
    }
}

internal suspend fun UserAudioLibraryFragment.collectRepositoryState() {
    viewModel().repositoryState.collect { renderRepositoryState(it) }
}

internal suspend fun UserAudioLibraryFragment.collectSessionEvents() {
    SessionManager.state.collect { event -> renderSessionEvent(event) }
}

internal suspend fun UserAudioLibraryFragment.collectSelectionState() {
    combine(
        batchViewModel().pendingSelections,
        batchViewModel().grantedPermissions,
    ) { pending, granted ->
        pending.activeServices to granted.keys
    }.collect { (activeServices, _) ->
        this.activeServices = activeServices
    }
}
