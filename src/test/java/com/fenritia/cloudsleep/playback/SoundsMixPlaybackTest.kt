/*
 * Exercises SoundsSharedAudioViewModel against a real playback service. It checks the four-track
 * limit and its error message, that a saved mix replaces the group and plays each track at its own
 * volume, that playAll after a service restart brings back the last played sounds and a second
 * playAll pauses them, and that a lost service connection shows as stopped. Each test starts the
 * service first, then connects a fresh view model through the service manager that
 * mainScreenWithService provides. Cleanup runs after each test.
 */
package com.fenritia.cloudsleep.playback

import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.service.SoundsSharedAudioViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SoundsMixPlaybackTest {

    /**
     * Runs after every test, so a service or activity left open does not leak into the next test.
     */
    @After
    fun closeWhatWasLeftOpen() = closeWhatTheTestLeftOpen()

    /**
     * Volume is passed as a string such as "0.3f". The mix test checks that it ends up as the
     * float 0.3f in trackVolumesFlow.
     */
    private fun sound(id: Int, key: String, volume: String = "0.5f") =
        AudioItemBean(name = key, iconSrc = key, appUri = "audio/$key.wav", audioId = id, volume = volume)

    /**
     * Returns only once the manager has a service, so callers can add tracks straight away without
     * racing the binding.
     */
    private fun connectedSoundsViewModel(): SoundsSharedAudioViewModel {
        val (activity, manager) = mainScreenWithService()
        val vm = SoundsSharedAudioViewModel(activity.application)
        vm.initializeWithServiceManager(manager)
        waitFor("the service connection") { manager.getService() != null }
        return vm
    }

    @Test
    fun atMostFourSoundsAndASavedMixPlaysAtItsOwnVolumes() {
        val service = startPlaybackService().get()
        val vm = connectedSoundsViewModel()

        // The ids 1 to 4 are added one at a time. After each add, the test waits until the track
        // count equals that id, so every add is confirmed before the next.
        listOf(1 to "is_rain", 2 to "is_wind", 3 to "is_birds", 4 to "is_creek").forEach { (id, key) ->
            assertTrue(vm.addTrack("$id", "audio/$key.wav"))
            waitFor("sound $id") { vm.getTrackCount() == id }
        }
        // A fifth track is rejected synchronously. It sets errorMessage and leaves the count at 4.
        assertFalse(vm.addTrack("5", "audio/is_frogs.wav"))
        assertEquals("Maximum 4 tracks allowed", vm.errorMessage.value)
        assertEquals(4, vm.getTrackCount())

        // The saved mix replaces the four tracks: playingTracks must become exactly {"8", "49"},
        // not a superset.
        vm.addMixedTracks(listOf(sound(8, "is_rain_roof", "0.3f"), sound(49, "is_thunder", "0.7f")))
        waitFor("the saved mix alone in the group") {
            vm.uiState.value.playingTracks == setOf("8", "49") && vm.uiState.value.isPlaying
        }
        val roof = exoPlayerOf(service, "SOUNDS", "8")
        val thunder = exoPlayerOf(service, "SOUNDS", "49")
        waitFor("each sound at its saved volume") {
            roof.isPlaying && thunder.isPlaying && roof.hasVolume(0.3f) && thunder.hasVolume(0.7f)
        }
        assertEquals(mapOf("8" to 0.3f, "49" to 0.7f), vm.trackVolumesFlow.value)
    }

    @Test
    fun afterARestartPlayRestoresTheLastPlayedSounds() {
        val catalogue = listOf(sound(8, "is_rain"), sound(12, "is_owls"), sound(55, "is_waves_sea"))
        val first = startPlaybackService()
        val before = connectedSoundsViewModel()
        before.addMixedTracks(listOf(sound(12, "is_owls"), sound(55, "is_waves_sea")))
        waitFor("the mix playing") { before.uiState.value.playingTracks == setOf("12", "55") && before.hasActiveSounds() }
        // Destroying the first service ends the session, so the second service and view model
        // below start with no tracks.
        first.destroy()

        val service = startPlaybackService().get()
        val vm = connectedSoundsViewModel()
        assertEquals(0, vm.getTrackCount())
        // With an empty group, playAll restores the last played pair 12 and 55 instead of playing
        // the catalogue's sounds, which include 8.
        vm.playAll(catalogue)
        waitFor("the last played sounds back") { vm.uiState.value.playingTracks == setOf("12", "55") }
        val owls = exoPlayerOf(service, "SOUNDS", "12")
        waitFor("them playing") { owls.isPlaying && exoPlayerOf(service, "SOUNDS", "55").isPlaying }

        // The same call with sounds already playing acts as a toggle and pauses them.
        vm.playAll(catalogue)
        waitFor("the toggle to pause") { !owls.isPlaying && !vm.uiState.value.isPlaying }
    }

    @Test
    fun whenTheServiceGoesAwayThePlayingSoundsShowStopped() {
        startPlaybackService()
        val vm = connectedSoundsViewModel()
        vm.addMixedTracks(listOf(sound(8, "is_rain")))
        waitFor("the sound playing") { vm.uiState.value.isPlaying }

        // Calls the connection callback directly with a null component to simulate the service
        // going away without stopping it.
        vm.serviceManager!!.serviceConnection.onServiceDisconnected(null)
        waitFor("the stopped state") { !vm.uiState.value.isPlaying }
    }
}
