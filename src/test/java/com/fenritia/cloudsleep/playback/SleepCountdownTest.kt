/*
 * Checks that a sleep countdown runs only while the scene plays, pauses with it, and stops
 * playback when it ends. Time passes through advance on the fake clock, and the state is read from
 * CountdownManager.stateFlow.
 */
package com.fenritia.cloudsleep.playback

import com.fenritia.cloudsleep.player.MixingState
import com.fenritia.cloudsleep.utils.CountdownHelper
import com.fenritia.cloudsleep.utils.CountdownManager
import com.fenritia.cloudsleep.utils.CountdownManager.CountdownState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SleepCountdownTest {

    @After
    fun closeWhatWasLeftOpen() = closeWhatTheTestLeftOpen()

    @Test
    fun countdownFollowsPlaybackAndStopsItAtTheEnd() {
        // CountdownManager's state is reached statically and can outlive a test, so it is reset
        // first.
        CountdownManager.reset()
        val service = startPlaybackService().get()
        onMain { service.addTrack("8", "audio/is_rain.wav", 0.5f, "SCENE"); service.playAllForGroup("SCENE") }
        val rain = exoPlayerOf(service, "SCENE", "8")
        waitFor("playback") { rain.isPlaying }

        CountdownHelper.start(60_000L)
        advance(20_000L)
        val state = CountdownManager.stateFlow
        assertEquals(CountdownState.RUNNING, state.value.state)
        // After 20 s of a 60 s countdown, about 40 s remain, within 1 s either way.
        assertTrue(state.value.remainingMillis in 39_000L..41_000L)

        onMain { service.pauseAllForGroup("SCENE", true) }
        waitFor("the pause") { !rain.isPlaying && state.value.state == CountdownState.PAUSED }
        val left = state.value.remainingMillis
        advance(10_000L)
        // While playback is paused, 10 s pass without the remaining time changing.
        assertEquals(left, state.value.remainingMillis)

        onMain { service.playAllForGroup("SCENE") }
        waitFor("the countdown running again") { rain.isPlaying && state.value.state == CountdownState.RUNNING }
        // Running 1 s past the remaining time ends the countdown, which stops playback.
        advance(left + 1_000L)
        waitFor("the end stopping playback") { state.value.state == CountdownState.FINISHED && !rain.isPlaying }
        assertEquals(MixingState.STOPPED, service.mixingState.value)

        // Playing again after the end starts a new countdown from the full time.
        onMain { service.playAllForGroup("SCENE") }
        waitFor("a new countdown") { rain.isPlaying && state.value.state == CountdownState.RUNNING }
        // Progress under 0.1 with over 50 s left shows a fresh 60 s countdown.
        assertTrue(state.value.progress < 0.1f && state.value.remainingMillis > 50_000L)
    }
}
