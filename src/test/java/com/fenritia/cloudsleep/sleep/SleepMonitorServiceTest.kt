/*
 * Runs the sleep monitor service end to end with a synthetic microphone: quiet noise, a two-second
 * loud tone, quiet again, then a user stop. It checks the session and its single sound clip in the
 * Room database. It then checks that both were uploaded, and that the clip can be fetched back by
 * its owner but not by another account.
 */
package com.fenritia.cloudsleep.sleep

import android.Manifest
import android.content.Intent
import com.fenritia.cloudsleep.playback.closeWhatTheTestLeftOpen
import com.fenritia.cloudsleep.playback.onMain
import com.fenritia.cloudsleep.playback.waitFor
import com.fenritia.cloudsleep.sleepmonitor.SleepMonitorService
import com.fenritia.cloudsleep.sleepmonitor.SleepMonitorStatus
import com.fenritia.cloudsleep.sleepmonitor.db.SleepDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class SleepMonitorServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The microphone: quiet, with a loud tone while [loud] holds. */
    @Volatile
    private var loud = false

    private val server = startBackend()

    @After
    fun clear() {
        closeWhatTheTestLeftOpen()
        ShadowAudioRecord.clearSource()
        server.close()
    }

    @Test
    fun aNightIsRecordedWithItsSoundClipsKeptAsACompletedSessionOnStopAndSentToTheServer() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val user = signIn(server)
        val token = server.accounts.sessionsOf(user).first().token
        // The phase is carried across reads so the sine wave continues without a jump between
        // buffers.
        var phase = 0.0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                for (i in 0 until sizeInShorts) {
                    phase += 0.1
                    // The phase advances 0.1 rad per sample. Amplitude is 12 000 while loud
                    // against 30 while quiet, so only the burst should count as sound.
                    audioData[offsetInShorts + i] = ((if (loud) 12_000 else 30) * sin(phase)).toInt().toShort()
                }
                return sizeInShorts
            }
        })
        val controller = Robolectric.buildService(SleepMonitorService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        assertTrue(shadowOf(service).isForegroundStopped.not())
        waitFor("monitoring") { service.status == SleepMonitorStatus.MONITORING && service.runtimeState.name == "MONITORING" }

        loud = true
        // 2 s of tone, then 1 s of quiet before the stop.
        Thread.sleep(2_000)
        loud = false
        Thread.sleep(1_000)
        controller.withIntent(Intent(app, SleepMonitorService::class.java).setAction(SleepMonitorService.ACTION_STOP)).startCommand(0, 2)
        waitFor("the stop") { shadowOf(service).isStoppedBySelf }

        val dao = SleepDatabase.getInstance(app).sleepDao()
        val session = onMain { dao.getSession(service.sessionId, user.id) }!!
        assertEquals("COMPLETED", session.status)
        assertEquals("USER_STOPPED", session.stopReason)
        assertTrue(session.endTime > session.startTime)
        assertEquals(null, onMain { dao.findActiveSession(user.id) })
        val clips = onMain { dao.getEvents(session.sessionId) }
        assertEquals(1, clips.size)
        assertEquals("speech", clips[0].eventType)
        // Around the 2 s burst, with 0.5 s allowed either way.
        assertTrue(clips[0].clipDurationMs in 1_500L..2_500L)
        // Larger than a 44-byte WAV header, so some audio was written after it.
        assertTrue(File(clips[0].clipPath).length() > 44)

        // the night and its clip reached the server, and the clip plays from there
        assertEquals("SYNCED", session.syncState)
        assertEquals("UPLOADED", clips[0].uploadStatus)
        val day = getJson(server, "/api/sleep/reports/day?date=" + java.time.LocalDate.now(), token).getJSONObject("data")
        assertEquals(session.sessionId, day.getJSONArray("sessions").getJSONObject(0).getString("sessionId"))
        val url = getJson(server, "/api/sleep/audio-clips/${clips[0].eventId}/play-url", token).getJSONObject("data").getString("url")
        // Fetches the returned URL with a plain OkHttp client that sends no session token, then
        // compares the bytes with the local file.
        val audio = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        assertTrue(audio.contentEquals(File(clips[0].clipPath).readBytes()))
        // no one else's
        val other = server.accounts.open(server.accounts.userByPhone("13900000009", true), "Pixel", "android", "code").token
        assertEquals(404, getJson(server, "/api/sleep/audio-clips/${clips[0].eventId}/play-url", other).getInt("code"))
    }
}
