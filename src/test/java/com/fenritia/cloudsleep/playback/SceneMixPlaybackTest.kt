/*
 * Checks a scene mix driven through SharedAudioViewModel, bound to the service through the main
 * screen's AudioServiceManager. It watches both the view model's flows and the service's
 * ExoPlayers as two tracks are added, faded in, set and paused, then cleared.
 */
package com.fenritia.cloudsleep.playback

import com.fenritia.cloudsleep.player.MixingState
import com.fenritia.cloudsleep.service.SharedAudioViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SceneMixPlaybackTest {

    @After
    fun closeWhatWasLeftOpen() = closeWhatTheTestLeftOpen()

    @Test
    fun sceneMixFadesInSetsVolumesPausesAndIsRemoved() {
        val service = startPlaybackService().get()
        val (activity, manager) = mainScreenWithService()
        val vm = SharedAudioViewModel(activity.application)
        vm.initializeWithServiceManager(manager)
        waitFor("the service connection") { vm.uiState.value.isConnected }

        vm.addTrack(0.6f, "8", "audio/is_rain.wav")
        vm.addTrack(0.4f, "49", "audio/is_wind.wav")
        // Audio ids arrive as integers, so "8" and "49" appear as 8 and 49.
        waitFor("two scene tracks") { vm.tracksFlow.value.map { it.audioId }.toSet() == setOf(8, 49) }
        val rain = exoPlayerOf(service, "SCENE", "8")
        val wind = exoPlayerOf(service, "SCENE", "49")
        assertFalse("adding a track does not start it", rain.playWhenReady)

        // playAll fades in, so the wait lasts until each track reaches its own volume, 0.6 and
        // 0.4.
        vm.playAll()
        waitFor("both tracks faded in to their volumes") {
            rain.isPlaying && wind.isPlaying && rain.hasVolume(0.6f) && wind.hasVolume(0.4f)
        }
        assertEquals(MixingState.MIXING, vm.uiState.value.mixingState)
        assertTrue(vm.uiState.value.isPlaying)
        assertEquals(2, vm.uiState.value.trackCount)

        vm.setTrackVolume("8", 0.2f)
        waitFor("the new track volume") { rain.hasVolume(0.2f) && vm.trackVolumesFlow.value["8"] == 0.2f }
        assertTrue(wind.hasVolume(0.4f))

        vm.pauseAll(true)
        waitFor("a faded pause") { !rain.isPlaying && !wind.isPlaying && !vm.uiState.value.isPlaying }

        // Clearing must empty both the view model's track list and the service's SCENE group.
        vm.removeAllTracks()
        waitFor("an empty scene") { vm.tracksFlow.value.isEmpty() && service.audioManagers.getValue("SCENE").getActiveTracks().isEmpty() }
    }
}
