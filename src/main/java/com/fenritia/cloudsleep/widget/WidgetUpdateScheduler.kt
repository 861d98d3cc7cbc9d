/*
 * Asks AlarmManager for a repeating broadcast to AudioWidgetProvider with the standard
 * widget-update action. The broadcast carries the ids of the widgets that exist when this runs.
 * The first alarm fires one interval from now.
 */
package com.fenritia.cloudsleep.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Redraws the widgets every half hour with an alarm (request code 1001, the one the provider
 * cancels when the last widget goes).
 */
object WidgetUpdateScheduler {
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private const val INTERVAL_MILLIS = 30 * 60 * 1000L

    fun scheduleUpdates(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        if (alarmManager == null) {
            Log.w("WidgetUpdateScheduler", "AlarmManager not available")
            return
        }
        // These ids are read only now. Widgets added later are left out until this runs again;
        // FLAG_UPDATE_CURRENT then puts the new ids into the existing PendingIntent.
        val ids = AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, AudioWidgetProvider::class.java))
        val updateIntent = Intent(context, AudioWidgetProvider::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            1001,
            updateIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Inexact RTC lets the system batch the alarm and, while the device sleeps, hold it until
        // the device wakes. Setting an alarm for the same PendingIntent replaces the earlier
        // alarm.
        alarmManager.setInexactRepeating(
            AlarmManager.RTC,
            System.currentTimeMillis() + INTERVAL_MILLIS,
            INTERVAL_MILLIS,
            pendingIntent
        )
    }
}
