/*
 * Checks how AudioConflictManager arbitrates between the scene and sounds view models that share
 * one playback service. The two observer functions, launched in a MainScope, feed each view
 * model's state into the conflict manager. Starting either source must pause the other's player
 * and move activeSource to the starter. A second test checks that removing all tracks of the SCENE
 * group leaves a SOUNDS track with the same id removable.
 */
package com.fenritia.cloudsleep.playback

import com.fenritia.cloudsleep.service.AudioConflictManager
import com.fenritia.cloudsleep.service.AudioConflictManager.AudioSource
import com.fenritia.cloudsleep.service.SharedAudioViewModel
import com.fenritia.cloudsleep.service.SoundsSharedAudioViewModel
import com.fenritia.cloudsleep.service.observeSceneState
import com.fenritia.cloudsleep.service.observeSoundsState
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SourceConflictTest {

    @After
    fun closeWhatWasLeftOpen() = closeWhatTheTestLeftOpen()

    @Test
    fun theSourceThatStartsPausesTheOther() {
        val service = startPlaybackService().get()
        val (activity, manager) = mainScreenWithService()
        val scene = SharedAudioViewModel(activity.application).apply { initializeWithServiceManager(manager) }
        val sounds = SoundsSharedAudioViewModel(activity.application).apply { initializeWithServiceManager(manager) }
        val conflict = AudioConflictManager(activity.application)
        // The observers run in this scope for the whole test and are cancelled at the end, so they
        // do not outlive the test.
        val host = MainScope()
        host.launch { observeSceneState(scene, conflict) }
        host.launch { observeSoundsState(sounds, conflict) }
        // Waiting on isConnected before adding tracks ensures the scene view model has a service
        // to send them to.
        waitFor("the service connection") { scene.uiState.value.isConnected }

        scene.addTrack(0.5f, "8", "audio/is_rain.wav")
        waitFor("the scene track") { scene.tracksFlow.value.isNotEmpty() }
        scene.playAll()
        val rain = exoPlayerOf(service, "SCENE", "8")
        waitFor("the scene playing and owning the source") {
            rain.isPlaying && conflict.activeSource.value == AudioSource.SCENE_FRAGMENT
        }

        sounds.addTrack("49", "audio/is_wind.wav")
        waitFor("the sound added") { sounds.getTrackCount() == 1 }
        // Starting a sound while the scene plays must pause the scene's rain player, switch
        // activeSource to SOUNDS_FRAGMENTS, and mark the scene as not playing.
        sounds.playTrack("49")
        val wind = exoPlayerOf(service, "SOUNDS", "49")
        waitFor("the sounds taking over") {
            wind.isPlaying && !rain.isPlaying && conflict.activeSource.value == AudioSource.SOUNDS_FRAGMENTS
        }
        assertTrue(!scene.uiState.value.isPlaying)

        // Playing the scene again reverses the takeover, so arbitration works in both directions,
        // not just once.
        scene.playAll()
        waitFor("the scene taking over again") {
            rain.isPlaying && !wind.isPlaying && conflict.activeSource.value == AudioSource.SCENE_FRAGMENT
        }
        host.cancel()
    }

    @Test
    fun clearingTheSceneLeavesTheSameSoundInTheSoundsUnderControl() {
        val service = startPlaybackService().get()
        // Both groups get a track with id "8". Clearing the SCENE group must not remove the SOUNDS
        // copy, so removeTrack("8"), which takes no group, still finds a track and returns true.
        onMain {
            service.addTrack("8", "audio/is_rain.wav", 0.5f, "SCENE")
            service.addTrack("8", "audio/is_rain.wav", 0.5f, "SOUNDS")
            service.removeAllTracksForGroup("SCENE")
        }
        assertTrue(onMain { service.removeTrack("8") })
    }
}
