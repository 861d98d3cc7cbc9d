/*
 * Keeps the home-screen playback widgets in step with the playback service and handles their
 * play/pause tap. onUpdate reconciles the stored is_playing flag with whether the service is
 * running, redraws each widget through WidgetHelper and schedules periodic updates. onDisabled
 * cancels those updates by rebuilding a matching PendingIntent. The toggle action works out the
 * opposite of the current state, then requests a foreground start and a bind that carries the
 * desired state through PlaybackServiceConnection. WidgetServiceController.isBinding is shared
 * state that drops taps while a bind is pending, and it is cleared on the failure paths here.
 */
package com.fenritia.cloudsleep.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.fenritia.cloudsleep.service.AudioPlaybackService

/**
 * AppWidgetProvider for the audio playback widget.
 */
class AudioWidgetProvider : AppWidgetProvider() {

    companion object {
        private const val TAG = "AudioWidgetProvider"
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.d(TAG, "onUpdate: ${appWidgetIds.size} widgets")

        // The stored flag is trusted only when the service runs. Otherwise it is overwritten with
        // false so widgets never show playing.
        val serviceRunning = WidgetHelper.isServiceRunning(context)
        val isPlaying = if (serviceRunning) {
            context.getSharedPreferences("audio_widget_prefs", Context.MODE_PRIVATE)
                .getBoolean("is_playing", false)
        } else {
            // apply() writes asynchronously, and false is returned without waiting for the write.
            context.getSharedPreferences("audio_widget_prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("is_playing", false)
                .apply()
            false
        }

        Log.d(TAG, "onUpdate: serviceRunning=$serviceRunning, isPlaying=$isPlaying")

        // Every widget instance gets the same playing state.
        for (appWidgetId in appWidgetIds) {
            WidgetHelper.updateWidget(context, appWidgetManager, appWidgetId, isPlaying)
        }

        // Schedule widget updates
        WidgetUpdateScheduler.scheduleUpdates(context)
    }

    override fun onEnabled(context: Context) {
        Log.d(TAG, "Widget enabled (first widget added)")

        // Start scheduled updates
        WidgetUpdateScheduler.scheduleUpdates(context)
    }

    override fun onDisabled(context: Context) {
        Log.d(TAG, "Widget disabled (last widget removed)")

        // Cancel scheduled updates
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? android.app.AlarmManager
        // Without an AlarmManager, the method returns and nothing is cancelled.
        if (alarmManager == null) {
            Log.w("WidgetUpdateScheduler", "AlarmManager not available")
            return
        }

        // Cancel any pending update alarms
        val updateIntent = Intent(context, AudioWidgetProvider::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        }
        // cancel only removes an alarm whose PendingIntent matches this request code, component
        // and action; extras are not compared.
        val pendingIntent = android.app.PendingIntent.getBroadcast(
            context,
            1001,
            updateIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(pendingIntent)
        Log.d("WidgetUpdateScheduler", "Cancelled scheduled widget updates")
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super routes the standard widget broadcasts to onUpdate, onEnabled and onDisabled; only
        // the custom toggle action is handled below.
        super.onReceive(context, intent)

        when (intent.action) {
            "com.fenritia.cloudsleep.widget.ACTION_TOGGLE_PLAYBACK" -> {
                Log.d(TAG, "Toggle playback action received")

                // Taps that arrive while an earlier bind is still pending are ignored.
                if (!WidgetServiceController.isBinding) {
                    val serviceRunning = WidgetHelper.isServiceRunning(context)
                    val prefs = context.getSharedPreferences("audio_widget_prefs", Context.MODE_PRIVATE)
                    val isPlaying = if (serviceRunning) {
                        prefs.getBoolean("is_playing", false)
                    } else {
                        prefs.edit().putBoolean("is_playing", false).apply()
                        false
                    }
                    // Example: the service is not running, so the flag is forced to false and
                    // shouldPlay becomes true.
                    val shouldPlay = !isPlaying

                    if (!WidgetServiceController.isBinding) {
                        Log.d("WidgetServiceController", "togglePlayback: shouldPlay=$shouldPlay")
                        // Set before any asynchronous work so that a second tap cannot start
                        // another bind; on the success path it stays true here.
                        WidgetServiceController.isBinding = true
                        // The application context is used because the binding outlives this
                        // onReceive call, and a receiver's own context cannot bind services.
                        val appContext = context.applicationContext
                        val serviceIntent = Intent(appContext, AudioPlaybackService::class.java)
                        val connection = PlaybackServiceConnection(appContext, shouldPlay)
                        var foregroundStarted = false
                        try {
                            // This may throw when the app is in the background; foregroundStarted
                            // records whether the request went through.
                            ContextCompat.startForegroundService(appContext, serviceIntent)
                            foregroundStarted = true
                            Log.d("WidgetServiceController", "Foreground service start requested")
                        } catch (e: Exception) {
                            Log.w(
                                "WidgetServiceController",
                                "Could not start foreground service (expected on Android 12+ from background): ${e.message}"
                            )
                        }
                        try {
                            // BIND_AUTO_CREATE creates the service if needed; a false result means
                            // no connection will arrive, so the busy flag is cleared at once.
                            if (!appContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
                                WidgetServiceController.isBinding = false
                                Log.w(
                                    "WidgetServiceController",
                                    "bindService returned false - service may not be available"
                                )
                                // The state is set to not playing only when neither the foreground
                                // start nor the bind succeeded.
                                if (!foregroundStarted) {
                                    WidgetHelper.updatePlayingState(appContext, false)
                                }
                            }
                        } catch (e: Exception) {
                            // Unlike the false-result path, an exception writes not playing even
                            // if the foreground start succeeded.
                            Log.e("WidgetServiceController", "Error binding to service", e)
                            WidgetServiceController.isBinding = false
                            WidgetHelper.updatePlayingState(appContext, false)
                        }
                    }
                }
            }
        }
    }
}
