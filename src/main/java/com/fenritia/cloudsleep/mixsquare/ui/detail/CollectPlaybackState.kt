/*
 * Collects the shared PlaybackSessionHolder state, not a view model flow, passing each value to
 * DetailStateCollector(activity, 2).
 */
package com.fenritia.cloudsleep.mixsquare.ui.detail

import com.fenritia.cloudsleep.playback.session.PlaybackSessionHolder

internal suspend fun collectPlaybackState(activity: MixSquareDetailActivity) {
    PlaybackSessionHolder.state.collect(DetailStateCollector(activity, 2))
}
