/*
 * Checks that the home-screen audio widget's button icon follows playback in the service and that
 * its toggle broadcast pauses and resumes the rain track. The icon is read from the widget's
 * current view after each change.
 */
package com.fenritia.cloudsleep.playback

import android.app.ActivityManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.ImageView
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.service.AudioPlaybackService
import com.fenritia.cloudsleep.widget.AudioWidgetProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioWidgetTest {

    @After
    fun closeWhatWasLeftOpen() = closeWhatTheTestLeftOpen()

    @Test
    fun widgetShowsThePlayingStateAndItsButtonTogglesPlayback() {
        val app = RuntimeEnvironment.getApplication()
        val service = startPlaybackService().get()
        // Registers the playback service in the shadow ActivityManager, so a lookup of running
        // services lists it.
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(
            listOf(ActivityManager.RunningServiceInfo().apply {
                this.service = ComponentName(app, AudioPlaybackService::class.java)
            })
        )
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widgetId = widgets.createWidget(AudioWidgetProvider::class.java, R.layout.widget_audio)
        // Both helpers read the widget's view afresh at each call, so each wait sees the latest
        // update; createdFromResId names the drawable resource shown.
        fun button() = widgets.getViewFor(widgetId).findViewById<ImageView>(R.id.ivPlayPause)!!
        fun shownIcon() = shadowOf(button().drawable).createdFromResId
        assertEquals(R.drawable.ic_play, shownIcon())

        onMain { service.addTrack("8", "audio/is_rain.wav", 0.5f, "SOUNDS"); service.playAllForGroup("SOUNDS") }
        val rain = exoPlayerOf(service, "SOUNDS", "8")
        waitFor("playback shown in the widget") { rain.isPlaying && shownIcon() == R.drawable.ic_pause }

        val tap = Intent(app, AudioWidgetProvider::class.java).setAction("com.fenritia.cloudsleep.widget.ACTION_TOGGLE_PLAYBACK")
        // Calling onReceive with the toggle action delivers the widget's broadcast directly; the
        // first tap pauses and the second resumes.
        AudioWidgetProvider().onReceive(app, tap)
        waitFor("the widget's pause") { !rain.isPlaying && shownIcon() == R.drawable.ic_play }

        AudioWidgetProvider().onReceive(app, tap)
        waitFor("the widget's play") { rain.isPlaying && shownIcon() == R.drawable.ic_pause }
    }
}
