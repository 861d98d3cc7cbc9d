/*
 * Posts a high-priority sleep-reminder notification each time an alarm fires, then re-arms an
 * exact wake-up alarm for the same weekday and time one week later. The notification text is
 * picked at random from a JSON list read from an encrypted asset. That list is cached in a
 * companion field using double-checked locking, so later broadcasts reuse it without reading the
 * asset again. The alarm intent carries dayOfWeek, hour and minute extras, and the same extras are
 * written back into the next alarm so the weekly chain keeps going.
 */
package com.fenritia.cloudsleep.solmezo

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.asset.AssetDecryptor
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.fenritia.cloudsleep.main.MainActivity
import java.util.Calendar
import kotlin.random.Random

class SolmeZoReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Volatile so that the unlocked first read in loadReminderInfos sees a list that another
         * thread published inside the lock.
         */
        @Volatile
        private var reminderInfos: List<Any?>? = null

        private val lock = Any()
    }

    override fun onReceive(context: Context, intent: Intent?) {
        Log.i("SolmeZoReceiver", "onReceive: 收到睡眠提醒广播")
        // The value stored here is the built Notification, not a builder.
        val builder = loadReminderInfos(context).run {
            // 随机选中一条提醒内容；列表为空或条目不是文字时用默认文案
            (if (isNotEmpty()) this[Random.nextInt(size)] as? String else null)
                ?: "该休息啦，早点睡觉对身体好哦～"
        }.let { content ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Calling createNotificationChannel on every broadcast is harmless because an
                // existing channel with the same id is kept.
                val channel = NotificationChannel(
                    "sleep_reminder_channel",
                    "睡眠提醒",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "用于每日睡眠提醒的通知"
                }
                val notificationManager = context.getSystemService(NotificationManager::class.java)
                notificationManager?.createNotificationChannel(channel)
            }
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

            // Request code 0 with FLAG_UPDATE_CURRENT means every reminder shares and refreshes
            // one PendingIntent that opens MainActivity.
            val pendingIntent = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            NotificationCompat.Builder(context, "sleep_reminder_channel")
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("睡眠提醒")
                .setContentText(content)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()
        }
        // The id is the current millis modulo 10000, so it falls in 0..9999; a time ending in
        // ...2345 gives id 2345, and only equal remainders replace an earlier notice.
        NotificationManagerCompat.from(context).notify(
            (System.currentTimeMillis() % 10000).toInt(),
            builder
        )

        // ---- 核心：立即重新设置下一周的闹钟 ----
        // 1. 从 intent 中获取之前存入的原始提醒信息（星期、时、分）
        intent ?: return
        val dayOfWeek = intent.getIntExtra("dayOfWeek", -1)
        val hour = intent.getIntExtra("hour", 23)
        val minute = intent.getIntExtra("minute", 0)
        // 2. 计算下一周同一天同一时刻的触发时间
        val calendar = Calendar.getInstance()
        // The weekday and time are set within the current week, then one week is added, so an
        // alarm for Monday 23:00 handled on Monday yields the following Monday 23:00. Milliseconds
        // are not reset and carry over from now.
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek)
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, 0)
        // 关键：将时间向后推迟一周，从而得到下一周的触发点
        calendar.add(Calendar.WEEK_OF_YEAR, 1)
        // 3. 创建新的闹钟并设置
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val receiverIntent = Intent(context, SolmeZoReceiver::class.java).apply {
            putExtra("dayOfWeek", dayOfWeek)
            putExtra("hour", hour)
            putExtra("minute", minute)
        }
        // Using the weekday as request code, with FLAG_UPDATE_CURRENT, replaces that weekday's
        // pending alarm instead of stacking a second one.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            dayOfWeek,
            receiverIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE  // 更新已有 PendingIntent
        )
        // 以精确模式设置下一周闹钟
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            calendar.timeInMillis,
            pendingIntent
        )
    }

    /**
     * Returns the cached list, or reads, decodes and parses the asset once and caches the outcome,
     * with an empty list on any failure.
     */
    private fun loadReminderInfos(context: Context): List<Any?> {
        reminderInfos?.let { return it }

        synchronized(lock) {
            // Checked again under the lock because another thread may have filled the cache while
            // this one waited.
            reminderInfos?.let { return it }

            return try {
                val bytes = AssetDecryptor.readEncryptedAsset(context, "reminder_infos.json")
                val jsonString = String(bytes, Charsets.UTF_8)
                val type = object : TypeToken<List<Any?>>() {}.type
                val parsed: List<Any?>? = if (TextUtils.isEmpty(jsonString)) {
                    null
                } else {
                    try {
                        Gson().fromJson<List<Any?>>(jsonString, type)
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                        null
                    }
                }
                // A blank file, a JSON null or a syntax error all end here as an empty list, which
                // onReceive replaces with its default text.
                parsed ?: emptyList()
            } catch (e: Exception) {
                Log.e("SolmeZoReceiver", "Failed to load reminder infos", e)
                // The failure result is cached too, so the asset is not read again until the
                // process restarts.
                emptyList()
            }.also { reminderInfos = it }
        }
    }
}
