package com.fenritia.cloudsleep.widget

import android.app.ActivityManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.service.AudioPlaybackService
import com.fenritia.cloudsleep.utils.ViewEffectsHelper

/**
 * Draws the home-screen widgets and keeps the playing state they show
 * (prefs audio_widget_prefs/is_playing).
 */
object WidgetHelper {

    /** Whether the playback service runs, which is when the stored playing state holds. */
    fun isServiceRunning(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        @Suppress("DEPRECATION")
        return activityManager.getRunningServices(Int.MAX_VALUE)
            .any { it.service.className == AudioPlaybackService::class.java.name }
    }

    /** Draws one widget: the last played title and a play or pause button that toggles playback. */
    fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, isPlaying: Boolean) {
        val views = RemoteViews(context.packageName, R.layout.widget_audio)
        views.setTextViewText(
            R.id.tvAudioTitle,
            ViewEffectsHelper.defaultMMKV.decodeString("key_last_play_audio_title", "") ?: ""
        )
        views.setImageViewResource(R.id.ivPlayPause, if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
        val toggle = Intent(context, AudioWidgetProvider::class.java).apply {
            action = "com.fenritia.cloudsleep.widget.ACTION_TOGGLE_PLAYBACK"
        }
        views.setOnClickPendingIntent(
            R.id.ivPlayPause,
            PendingIntent.getBroadcast(context, 0, toggle, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        )
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /** Stores the playing state and redraws every widget with it. */
    fun updatePlayingState(context: Context, isPlaying: Boolean) {
        context.getSharedPreferences("audio_widget_prefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("is_playing", isPlaying)
            .apply()
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, AudioWidgetProvider::class.java))
        for (appWidgetId in ids) {
            updateWidget(context, appWidgetManager, appWidgetId, isPlaying)
        }
    }

    /** The line under the title in the widget's preview. */
    fun subtitle(): String = "云朵助眠 · 助眠白噪音"
}
