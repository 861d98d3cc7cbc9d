/*
 * A WorkManager worker that posts a notification inviting the user to open the sleep report for
 * one session. It reads the session id from input data and loads the latest matching record for
 * the current user, or for "guest". From that record it derives a recorded duration and a slept
 * duration. It stays silent if notifications are disabled, no record exists, or either duration is
 * below 30 minutes. Each return path reports success, so none of these cases is retried. Tapping
 * the notification opens MainActivity with extras naming the session.
 */
package com.fenritia.cloudsleep.sleepreport

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.fenritia.cloudsleep.utils.UserSession as CurrentUserIdProvider
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.main.MainActivity
import com.fenritia.cloudsleep.sleepmonitor.db.SleepDatabase
import com.fenritia.cloudsleep.utils.UserSession

class SleepReportReminderWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val nm = NotificationManagerCompat.from(applicationContext)
        if (!nm.areNotificationsEnabled()) return Result.success()

        val sessionId = inputData.getString(KEY_SESSION_ID).orEmpty()
        val dao = lazy { SleepDatabase.getInstance(applicationContext).sleepDao() }.value
        // CurrentUserIdProvider is an import alias of UserSession. Records are looked up under
        // "guest" unless the user is logged in and has a non-blank id.
        val uid = CurrentUserIdProvider.currentUserId().let {
            if (UserSession.isLoggedIn() && it.isNotBlank()) it else "guest"
        }
        val latest = dao.findLatest(sessionId = sessionId, userId = uid) ?: return Result.success()
        // Recorded span in whole seconds, clamped at zero. For example, end minus start of
        // 5,400,000 ms gives 5400.
        val elapsedSec = ((latest.endMs - latest.startMs).coerceAtLeast(0L)) / 1000L
        // A positive light plus deep plus REM total is used as it is. Only a zero total falls back
        // to the pause-to-resume span, or else to the recorded span.
        val sleptSec = (latest.lightMs + latest.deepMs + latest.remMs).let { total ->
            if (total > 0L) total
            else {
                val pausedMs = latest.pausedAtMs.takeIf { it > 0L }
                // A resume time counts only if it is later than the pause. For example, paused at
                // 1,000,000 and resumed at 4,600,000 gives 3600 seconds.
                val resumedMs = latest.resumedAtMs.takeIf { it > pausedMs ?: 0L }
                if (pausedMs != null && resumedMs != null && resumedMs > pausedMs) {
                    ((resumedMs - pausedMs).coerceAtLeast(0L)) / 1000L
                } else elapsedSec.coerceAtLeast(0L)
            }
        }
        // 记录时长或睡眠时长不足 30 分钟时不提醒。
        if (elapsedSec < 30 * 60L || sleptSec < 30 * 60L) return Result.success()

        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "sleep_report"
        // Channels exist only from API 26. Repeating the call with the same id on every run does
        // not create a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(channelId, applicationContext.getString(R.string.notif_channel_sleep_report_name), NotificationManager.IMPORTANCE_HIGH))
        }
        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            putExtra("extra_open_sleep_report", true)
            putExtra("extra_sleep_report_session_id", sessionId)
        }
        // The request code and the notification id are both fixed at 10001. A newer reminder
        // therefore replaces the shown one, and FLAG_UPDATE_CURRENT swaps in the newest session id
        // extra.
        val pi = PendingIntent.getActivity(applicationContext, 10001, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Only a type of exactly "NAP" selects the nap title and text. Every other type uses the
        // regular sleep strings.
        val isNap = latest.type == "NAP"
        manager.notify(10001, NotificationCompat.Builder(applicationContext, channelId).setSmallIcon(R.drawable.ic_launcher_foreground).setContentTitle(applicationContext.getString(if (isNap) R.string.notif_sleep_report_nap_title else R.string.notif_sleep_report_title)).setContentText(applicationContext.getString(if (isNap) R.string.notif_sleep_report_nap_text else R.string.notif_sleep_report_text)).setAutoCancel(true).setContentIntent(pi).build())
        return Result.success()
    }

    companion object {
        /**
         * Callers must put the session id under this key. If it is absent, an empty id is passed
         * to findLatest.
         */
        const val KEY_SESSION_ID = "session_id"
    }
}
