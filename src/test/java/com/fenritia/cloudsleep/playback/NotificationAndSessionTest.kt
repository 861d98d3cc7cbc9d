/*
 * Checks the playback service's foreground notification and its media-session and audio-focus
 * handling. The first test replays each notification intent into onStartCommand as the system
 * would; the second triggers play through MediaSessionCallback and drives the focus listener that
 * the play registered.
 */
package com.fenritia.cloudsleep.playback

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import com.fenritia.cloudsleep.main.MainActivity
import com.fenritia.cloudsleep.player.MixingState
import com.fenritia.cloudsleep.service.MediaSessionCallback
import com.google.android.exoplayer2.Player
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationAndSessionTest {

    @After
    fun closeWhatWasLeftOpen() = closeWhatTheTestLeftOpen()

    @Test
    fun foregroundNotificationOpensTheAppAndItsButtonsPauseAndStop() {
        val controller = startPlaybackService()
        val service = controller.get()
        onMain { service.addTrack("8", "audio/is_rain.wav", 0.5f, "SCENE"); service.playAllForGroup("SCENE") }
        val rain = exoPlayerOf(service, "SCENE", "8")
        waitFor("playback") { rain.isPlaying }

        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(notification)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
        assertEquals("Pause", notification.actions[0].title)

        // The Pause action's saved intent goes to onStartCommand; start ids 1, 2 and 3 keep the
        // commands distinct.
        controller.withIntent(shadowOf(notification.actions[0].actionIntent).savedIntent).startCommand(0, 1)
        waitFor("the pause") { !rain.isPlaying && service.mixingState.value != MixingState.MIXING }
        // After the pause the notification is posted again under id 1001, with its first action
        // now Play.
        val shown = shadowOf(service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotification(1001)
        assertEquals("Play", shown.actions[0].title)

        controller.withIntent(shadowOf(shown.actions[0].actionIntent).savedIntent).startCommand(0, 2)
        waitFor("playing again") { rain.isPlaying }

        // The notification's delete intent stops playback, leaving the player idle.
        controller.withIntent(shadowOf(shown.deleteIntent).savedIntent).startCommand(0, 3)
        waitFor("the stop") { rain.playbackState == Player.STATE_IDLE && !rain.isPlaying }
    }

    @Test
    fun mediaSessionPlayTakesFocusAndFocusChangesDuckAndPause() {
        val service = startPlaybackService().get()
        onMain { service.addTrack("8", "audio/is_rain.wav", 0.5f, "SCENE") }
        val rain = exoPlayerOf(service, "SCENE", "8")

        // The session hands a controller's play to this callback (Robolectric's session delivers none).
        MediaSessionCallback(service.mediaSessionManager).onPlay()
        waitFor("playback from the media session") { rain.isPlaying && rain.hasVolume(0.5f) }
        val audioManager = shadowOf(service.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        // The play requested audio focus, so the last focus request carries the service's
        // listener.
        val focus = audioManager.lastAudioFocusRequest.listener

        // A duckable transient loss lowers the volume from 0.5 to 0.15, and a gain restores 0.5.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        waitFor("the duck") { rain.isPlaying && rain.hasVolume(0.15f) }
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        waitFor("the volume back") { rain.hasVolume(0.5f) }

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        waitFor("the pause on focus loss") { !rain.isPlaying }
    }
}
