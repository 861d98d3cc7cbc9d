package com.fenritia.cloudsleep.service

import com.fenritia.cloudsleep.player.MixingState

internal suspend fun AudioPlaybackService.handleIntentToggle(activeGroup: String?) {
    if (activeGroup != null) {
        // Group-scoped toggle.
        if (isGroupPlaying(activeGroup)) pauseGroup(activeGroup, true) else playGroup(activeGroup)
    } else if (mixingState.value == MixingState.MIXING) {
        pauseAll()
    } else {
        playAll()
    }
}
