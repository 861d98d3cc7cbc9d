/*
 * Launches six sibling coroutines in the receiver scope, one per state source, so all flows are
 * collected at the same time and none blocks another; cancelling the scope stops all six.
 */
package com.fenritia.cloudsleep.mixsquare.ui.detail

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchStateCollectors(activity: MixSquareDetailActivity) {
    launch {
        collectUiState(activity)
    }
    launch {
        collectContentState(activity)
    }
    launch {
        collectPlaybackState(activity)
    }
    launch {
        collectPreviewState(activity)
    }
    launch {
        collectActionState(activity)
    }
    launch {
        collectMembershipState(activity)
    }
}
