package com.fenritia.cloudsleep.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat.Token
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.main.MainActivity

/**
 * Manages notification display for the foreground service.
 * Handles notification channel creation, building, and updates.
 *
 * @param service The AudioPlaybackService instance
 */
class AudioNotificationManager(
    val service: AudioPlaybackService,
) {
    val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    var isNotificationShown = false

    /**
     * Creates the notification channel on Android O+.
     */
    init {
        // Channels exist only from API 26; on older versions the builder's PRIORITY_LOW takes
        // their place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = CHANNEL_DESCRIPTION
                    setShowBadge(false)
                    enableLights(false)
                    enableVibration(false)
                    // Keeps the channel silent. Once a channel is created, the app cannot change
                    // its sound or importance, so altering these needs a new CHANNEL_ID.
                    setSound(null, null)
                    lockscreenVisibility =
                        Notification.VISIBILITY_PRIVATE
                }
            notificationManager.createNotificationChannel(channel)
            Log.d("AudioNotificationManager", "Notification channel created")
        }
    }

    /**
     * Builds a notification for the current playback state.
     *
     * @param title The notification title
     * @param text The notification content text
     * @param isPlaying Whether audio is currently playing
     * @param mediaSessionToken The MediaSession token for actions
     * @return Built Notification ready to be shown
     */
    fun buildNotification(
        title: String,
        text: String,
        isPlaying: Boolean,
        mediaSessionToken: Token?,
    ): Notification {
        // Create media style notification with proper callback
        // (directly uses mediaSessionToken for MediaStyle)
        val mediaStyle =
            mediaSessionToken?.let {
                // Index 0 refers to the single play/pause action added below; adding an action
                // before it would shift what compact view shows.
                MediaStyle()
                    .setMediaSession(it)
                    .setShowActionsInCompactView(0)
            }

        // Ongoing keeps the notification from being swiped away; if it is removed anyway, the
        // delete intent sends STOP.
        val builder = NotificationCompat.Builder(service, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(BitmapFactory.decodeResource(service.resources, R.mipmap.ic_launcher))
            .setContentIntent(createContentIntent())
            .setDeleteIntent(createStopIntent())
            .setOngoing(true)
            .setShowWhen(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)

        // Add play/pause action
        val (icon, label, intent) = if (isPlaying) {
            // Both branches send the same PLAY_PAUSE action; only the icon and label differ, so
            // the service decides whether to toggle.
            Triple(
                R.drawable.ic_pause,
                ACTION_PAUSE_LABEL,
                createPlayPauseIntent("com.fenritia.cloudsleep.action.PLAY_PAUSE"),
            )
        } else {
            Triple(
                R.drawable.ic_play,
                ACTION_PLAY_LABEL,
                createPlayPauseIntent("com.fenritia.cloudsleep.action.PLAY_PAUSE"),
            )
        }

        // Must remain the first action added, to match compact view index 0.
        builder.addAction(
            NotificationCompat.Action.Builder(icon, label, intent).build(),
        )

        // Apply media style if available
        mediaStyle?.let { builder.setStyle(it) }

        return builder.build()
    }

    /**
     * Cancels the currently shown notification.
     */
    fun cancelNotification() {
        try {
            // Cancels only id 1001; a notification posted under another id stays visible.
            notificationManager.cancel(1001)
            isNotificationShown = false
            Log.d("AudioNotificationManager", "Notification cancelled")
        } catch (e: Exception) {
            Log.e("AudioNotificationManager", "Error cancelling notification", e)
        }
    }

    // ==================== PRIVATE HELPERS ====================

    /**
     * Creates intent for notification content click.
     * Returns to the app's main activity.
     */
    private fun createContentIntent(): PendingIntent {
        val intent =
            Intent(service, MainActivity::class.java).apply {
                // NEW_TASK is needed when starting from a notification; CLEAR_TOP brings an
                // existing MainActivity forward instead of stacking a new one.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

        // Request codes 100, 101 and 102 keep the three PendingIntents distinct. FLAG_IMMUTABLE is
        // required when targeting API 31 and above.
        return PendingIntent.getActivity(
            service,
            100,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Creates intent for play/pause action.
     */
    private fun createPlayPauseIntent(action: String): PendingIntent {
        val intent =
            Intent(service, AudioPlaybackService::class.java).apply {
                this.action = action
            }

        // Play and pause share request code 101 and one action, so FLAG_UPDATE_CURRENT reuses a
        // single PendingIntent.
        return PendingIntent.getService(
            service,
            101,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Creates intent for stop action.
     */
    private fun createStopIntent(): PendingIntent {
        val intent =
            Intent(service, AudioPlaybackService::class.java).apply {
                action = "com.fenritia.cloudsleep.action.STOP"
            }

        return PendingIntent.getService(
            service,
            102,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Changing CHANNEL_ID creates a new channel on devices where the old one already exists, and
     * the old one remains.
     */
    companion object {
        // Notification channel constants
        private const val CHANNEL_ID = "cloudsleep_audio_channel"
        private const val CHANNEL_NAME = "Cloud Sleep Audio"
        private const val CHANNEL_DESCRIPTION = "Background audio mixing service"

        // Notification action labels
        private const val ACTION_PLAY_LABEL = "Play"
        private const val ACTION_PAUSE_LABEL = "Pause"
    }
}
