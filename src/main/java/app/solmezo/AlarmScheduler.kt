/*
 * Cancels the weekly reminder broadcasts, one per weekday, that SolmeZoClickListener schedules.
 */
package app.solmezo

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.fenritia.cloudsleep.solmezo.SolmeZoReceiver
import java.util.Calendar

/**
 * 闹钟调度器
 */
object AlarmScheduler {
    // 一周天数映射
    val weekDays = listOf(
        Calendar.MONDAY,
        Calendar.TUESDAY,
        Calendar.WEDNESDAY,
        Calendar.THURSDAY,
        Calendar.FRIDAY,
        Calendar.SATURDAY,
        Calendar.SUNDAY
    )

    /**
     * 取消所有闹钟
     */
    fun cancelAlarms(context: Application) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        weekDays.forEach { day ->
            val intent = Intent(context, SolmeZoReceiver::class.java)
            // The request code is the Calendar day value (MONDAY is 2, SUNDAY is 1), the same code
            // used when scheduling. Extras are ignored when PendingIntents are matched, so this
            // bare intent still matches one that carried day and time extras.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                day,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            alarmManager.cancel(pendingIntent)
        }
    }
}
