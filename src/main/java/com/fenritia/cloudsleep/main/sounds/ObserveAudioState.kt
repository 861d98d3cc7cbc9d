/*
 * Suspends while it feeds the view model's uiState into a SoundStateCollector for the fragment.
 */
package com.fenritia.cloudsleep.main.sounds

import com.fenritia.cloudsleep.main.SoundStateCollector
import com.fenritia.cloudsleep.service.SoundsSharedAudioViewModel

internal suspend fun SoundsSharedAudioViewModel.observeAudioState(fragment: SoundTabFragment) {
    uiState.collect(SoundStateCollector(fragment, 2))
}
