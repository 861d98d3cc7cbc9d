/*
 * Tests that played time reaches the backend while it is tracked, and that time which cannot be
 * sent is kept in a SQLite outbox and later sent by PlayProgressRetryWorker. The backend is closed
 * mid-session and restarted on the same port. The worker is then run directly rather than
 * scheduled.
 */
package com.fenritia.cloudsleep.sleep

import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import com.fenritia.cloudsleep.playback.advance
import com.fenritia.cloudsleep.playback.closeWhatTheTestLeftOpen
import com.fenritia.cloudsleep.playback.onMain
import com.fenritia.cloudsleep.playback.resetWorkManager
import com.fenritia.cloudsleep.playback.startPlaybackService
import com.fenritia.cloudsleep.playback.waitFor
import com.fenritia.cloudsleep.timetraker.PendingPlayProgressStore
import com.fenritia.cloudsleep.timetraker.PlayProgressRetryWorker
import com.fenritia.cloudsleep.timetraker.SqlitePendingPlayProgressStore
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayProgressTest {
    @After
    fun closeWhatWasLeftOpen() {
        closeWhatTheTestLeftOpen()
        // The test initializes WorkManager itself, so it is reset here as well.
        resetWorkManager()
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Reads the signed-in user's all-time seconds from the currentUser entry of the total
     * leaderboard.
     */
    private fun totalSeconds(server: standin.backend.BackendServer, token: String): Long =
        postJson(server, "/api/sleep/leaderboard", JSONObject().put("type", "total").put("limit", 50).put("page", 1), token)
            .getJSONObject("data").getJSONObject("currentUser").getLong("totalSeconds")

    @Test
    fun playedTimeIsSentAndWhatFailsIsQueuedAndSentByTheRetryWorker() {
        var server = startBackend()
        // The port is kept so the backend can be restarted at the address the app was already
        // using.
        val port = server.baseUrl().substringAfterLast(':').toInt()
        val user = signIn(server)
        val token = server.accounts.sessionsOf(user).first().token
        val service = startPlaybackService().get()
        onMain { service.addTrack("8", "audio/is_rain.wav", 0.5f, "SOUNDS"); service.playAllForGroup("SOUNDS") }
        waitFor("playback") { service.listeningTimeTracker.wasPlaying }

        // the first full minute reaches the server as it is saved
        advance(61_000L)
        // After 61 s of play, the server must hold exactly 60 s.
        waitFor("the first minute sent") { totalSeconds(server, token) == 60L }

        // the server goes away: the rest of the session waits in the outbox, the retry is scheduled
        server.close()
        // what the manifest's startup provider does at a process's start
        resetWorkManager()
        WorkManager.initialize(app, Configuration.Builder().build())
        advance(20_000L)
        Thread.sleep(1_100L) // the partial block is measured on the wall clock
        onMain { service.pauseAllForGroup("SOUNDS", true) }
        val outbox = SqlitePendingPlayProgressStore(app)
        // Pausing ends the session, and the remainder must show up in the outbox as a final entry;
        // the wait polls until it does.
        waitFor("the queued rest") { runBlocking { outbox.load(user.id) }.any { it.isFinal } }
        val queued = runBlocking { outbox.load(user.id) }
        assertEquals(1, queued.size)
        val rest = queued[0].effectiveSeconds.toLong()
        // Expected to be at least 1 s because of the wall-clock sleep above.
        assertTrue(rest >= 1)
        assertTrue(PendingPlayProgressStore.current().endsWith("/api/listening/play-progress"))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("play_progress_retry").get()
        assertEquals(1, work.size)

        // back online: the worker sends it and the outbox empties
        server = startBackend(port)
        // The restarted backend has no accounts, so the phone's user is made again; user(user.id)
        // then needs that user to have the same id as before.
        server.accounts.userByPhone("13800000000", true)
        val newToken = server.accounts.open(server.accounts.user(user.id), "Pixel", "android", "code").token
        val params = workerParams()
        // Runs inline with test worker parameters, so the result can be checked without
        // WorkManager scheduling it.
        val result = runBlocking { PlayProgressRetryWorker(app, params).doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertEquals(emptyList<Any>(), runBlocking { outbox.load(user.id) })
        assertEquals("", PendingPlayProgressStore.current())
        // The new backend only received the retried rest and not the first 60 s, so its total
        // equals rest.
        assertEquals(rest, totalSeconds(server, newToken))
        server.close()
    }
}
