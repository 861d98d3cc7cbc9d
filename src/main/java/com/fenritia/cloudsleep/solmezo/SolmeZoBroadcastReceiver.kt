/*
 * Turns a reminder broadcast into a high-priority notification on the sleep_reminder_channel
 * channel. Tapping it opens MainActivity in a fresh task, and the text shows the time from the
 * reminder_time extra.
 */
package com.fenritia.cloudsleep.solmezo

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.main.MainActivity

/**
 * 睡眠提醒广播接收器
 * 接收提醒广播并显示通知
 */
class SolmeZoBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra falls back to "22:00", so the text always shows a time.
        val reminderTime = intent.getStringExtra("reminder_time") ?: "22:00"
        val dayOfWeek = intent.getIntExtra("day_of_week", 0)
        
        // 创建通知
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // 创建点击通知后的Intent
        val mainIntent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a receiver's context. Together with
            // CLEAR_TASK it clears any existing task, so MainActivity starts fresh.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        
        // Request code 0 with FLAG_UPDATE_CURRENT makes every reminder reuse one PendingIntent.
        // Apps targeting Android 12 or later must state mutability, here FLAG_IMMUTABLE.
        val pendingIntent = android.app.PendingIntent.getActivity(
            context,
            0,
            mainIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )
        
        // On Android 8 and later the notification is shown only if a channel with this id has
        // already been created.
        val notification = NotificationCompat.Builder(context, "sleep_reminder_channel")
            .setSmallIcon(R.drawable.ic_notifications)
            .setContentTitle("就寝提醒")
            .setContentText("该休息了，现在是 $reminderTime")
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pendingIntent)
            .build()
        
        // 显示通知
        notificationManager.notify(1001, notification)
    }
}
