/*
 * Checks that played time is added to the listening total kept by SoundingTimeRecordModel, in
 * seconds.
 */
package com.fenritia.cloudsleep.playback

import com.fenritia.cloudsleep.database.audio.SoundingTimeRecordModel
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListeningTimeTest {

    @After
    fun closeWhatWasLeftOpen() = closeWhatTheTestLeftOpen()

    @Test
    fun playedMinutesAreAddedToTheListeningRecord() {
        val record = SoundingTimeRecordModel()
        // The total is compared with its value before playback, so only time added here counts.
        val before = onMain { record.getTotalSoundingTime() }
        val service = startPlaybackService().get()
        onMain { service.addTrack("8", "audio/is_rain.wav", 0.5f, "SOUNDS"); service.playAllForGroup("SOUNDS") }
        val rain = exoPlayerOf(service, "SOUNDS", "8")
        waitFor("playback") { rain.isPlaying }

        advance(61_000L)
        waitFor("the first minute saved") { onMain { record.getTotalSoundingTime() } - before >= 60L }
        onMain { service.pauseAllForGroup("SOUNDS", true) }
        waitFor("the pause") { !rain.isPlaying }
        advance(5_000L)

        val added = onMain { record.getTotalSoundingTime() } - before
        // About 61 s were played, so the added time must fall between 60 and 70 s.
        assertTrue("added $added s", added in 60L..70L)
    }
}
