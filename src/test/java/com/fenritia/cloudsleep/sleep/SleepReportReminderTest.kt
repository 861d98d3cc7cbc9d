/*
 * Runs SleepReportReminderWorker directly for two stored sessions, a long night and a short nap.
 * It checks that only the night gets a notification, and where tapping that notification leads.
 */
package com.fenritia.cloudsleep.sleep

import android.Manifest
import android.app.NotificationManager
import androidx.work.Data
import androidx.work.ListenableWorker
import com.fenritia.cloudsleep.main.MainActivity
import com.fenritia.cloudsleep.playback.closeWhatTheTestLeftOpen
import com.fenritia.cloudsleep.sleepmonitor.db.SleepDatabase
import com.fenritia.cloudsleep.sleepmonitor.db.SleepSession
import com.fenritia.cloudsleep.sleepreport.SleepReportReminderWorker
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SleepReportReminderTest {
    @After
    fun closeWhatWasLeftOpen() = closeWhatTheTestLeftOpen()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each read takes a fresh shadow of the NotificationManager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Runs one reminder with the session id passed as the worker's session_id input, and returns
     * the worker's result.
     */
    private fun remind(sessionId: String) = runBlocking {
        SleepReportReminderWorker(app, workerParams(Data.Builder().putString("session_id", sessionId).build())).doWork()
    }

    @Test
    fun aNightOfHalfAnHourOrMoreIsReportedAndTheTapOpensTheMainScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val dao = SleepDatabase.getInstance(app).sleepDao()
        val start = System.currentTimeMillis() - 8 * 3_600_000L
        runBlocking {
            // Both sessions belong to the guest user; the night lasts 7 h and the nap 20 min.
            dao.upsertSession(SleepSession("night", "guest", "NIGHT", "COMPLETED", start, start + 7 * 3_600_000L, coreSleepSec = 14_400, deepSleepSec = 5_400))
            dao.upsertSession(SleepSession("short", "guest", "NAP", "COMPLETED", start, start + 20 * 60_000L, coreSleepSec = 1_000))
        }

        // The 20-minute session still succeeds, but nothing is posted.
        assertEquals(ListenableWorker.Result.success(), remind("short"))
        assertEquals(0, notifications.allNotifications.size)

        assertEquals(ListenableWorker.Result.success(), remind("night"))
        val notification = notifications.allNotifications.single()
        assertEquals("睡眠报告已生成", shadowOf(notification).contentTitle)
        // The saved intent behind the content PendingIntent shows what a tap would open.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // These extras tell MainActivity to open the report and which session to show.
        assertTrue(tap.getBooleanExtra("extra_open_sleep_report", false))
        assertEquals("night", tap.getStringExtra("extra_sleep_report_session_id"))
    }
}
