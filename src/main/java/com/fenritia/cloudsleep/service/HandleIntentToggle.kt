/*
 * Flips playback between playing and paused: a group id scopes the flip to that group, and with no
 * group the global mixing state decides.
 */
package com.fenritia.cloudsleep.service

import com.fenritia.cloudsleep.player.MixingState

internal suspend fun AudioPlaybackService.handleIntentToggle(activeGroup: String?) {
    if (activeGroup != null) {
        // Group-scoped toggle.
        if (isGroupPlaying(activeGroup)) pauseAllForGroup(activeGroup, true) else playAllForGroup(activeGroup)
    } else if (mixingState.value == MixingState.MIXING) {
        pauseAll()
    } else {
        playAll()
    }
}
