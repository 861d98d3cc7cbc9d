/*
 * BRANCH SCAFFOLD (branch "play" only; not a stand-in, not for main). The real class is in src/main/java and
 * waits for the work of other branches (main screen, database); until then the playback code needs these members
 * to build and run its tests. Delete this file when those branches are merged.
 */
package com.fenritia.cloudsleep.main

import com.fenritia.cloudsleep.main.sounds.SoundsPresenter
import com.fenritia.cloudsleep.service.SharedAudioViewModel
import com.fenritia.cloudsleep.service.SoundsAudioUiState
import com.fenritia.cloudsleep.service.SoundsSharedAudioViewModel
import com.tellalor.mvp.Destroyable

class MainPresenter {
    var soundsRepository: SoundsPresenter? = null
    var soundsViewModel: SoundsSharedAudioViewModel? = null
    var sharedAudioViewModel: SharedAudioViewModel? = null
    val model: Destroyable = LikeViewState()

    fun buildMixName(uiState: SoundsAudioUiState): String = "${uiState.trackCount}"

    fun containsMixForTracks(playTracks: Set<String>): Boolean = false
}
