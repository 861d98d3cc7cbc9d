package com.fenritia.cloudsleep.playback

import android.content.ComponentName
import android.content.Intent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import androidx.work.impl.WorkManagerImpl
import com.fenritia.cloudsleep.player.AudioMixer
import com.fenritia.cloudsleep.player.ExoPlayerAudioPlayer
import com.fenritia.cloudsleep.service.AudioPlaybackService
import com.google.android.exoplayer2.ExoPlayer
import com.tellalor.data.lifecycle.DatabaseLifecycleObserver
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

/**
 * Runs the main looper in 10 ms steps of the fake clock until [done] holds: at least [steps] steps,
 * and on a loaded machine as long as 20 s of real time allow (answers of other threads and of the
 * stand-in backend come in real time).
 */
fun waitFor(what: String, steps: Int = 3000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    var step = 0
    while (!done()) {
        if (step++ >= steps && System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        Thread.sleep(2)
    }
}

/** Lets the fake clock run on for [millis]. */
fun advance(millis: Long) {
    var left = millis
    while (left > 0) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        Thread.sleep(1)
        left -= 100
    }
}

/**
 * Creates the service and answers the app's binds to it with its binder, as the system would. The
 * binder is registered before the main looper runs (ServiceController.create() runs it right after
 * onCreate), so a bind that an earlier task posted finds it, as on a phone.
 */
fun startPlaybackService(): ServiceController<AudioPlaybackService> {
    val controller = Robolectric.buildService(AudioPlaybackService::class.java)
    val app = RuntimeEnvironment.getApplication()
    controller.get().onCreate()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, AudioPlaybackService::class.java),
        controller.get().onBind(Intent(app, AudioPlaybackService::class.java)),
    )
    ShadowLooper.idleMainLooper()
    return controller
}

/**
 * Closes what a test left open, as the end of the app's process would: its screens (paused, destroyed
 * and their windows removed) and the databases in DatabaseManager's cache. Left open, the screens go
 * on being laid out and collecting the app-wide state that a later test changes (an earlier test's
 * user audio library showed its upload hint when the next test signed in), and a later test reads
 * and adds to the earlier one's rows.
 */
fun closeWhatTheTestLeftOpen() {
    val monitor = ActivityLifecycleMonitorRegistry.getInstance()
    val instrumentation = InstrumentationRegistry.getInstrumentation()
    monitor.getActivitiesInStage(Stage.RESUMED).toList().forEach(instrumentation::callActivityOnPause)
    for (activity in Stage.values().filter { it != Stage.DESTROYED }.flatMap { monitor.getActivitiesInStage(it).toList() }) {
        instrumentation.callActivityOnDestroy(activity)
        activity.window.peekDecorView()?.takeIf { it.parent != null }?.let(activity.windowManager::removeViewImmediate)
    }
    DatabaseLifecycleObserver().onDestroy(ProcessLifecycleOwner.get())
}

/** The ExoPlayer that plays [trackId] in [group]. */
fun exoPlayerOf(service: AudioPlaybackService, group: String, trackId: String): ExoPlayer {
    val mixer: AudioMixer = service.audioManagers.getValue(group).audioMixer
    val tracks = AudioMixer::class.java.getDeclaredField("tracks").apply { isAccessible = true }
    val player = (tracks.get(mixer) as Map<*, *>)[trackId] as ExoPlayerAudioPlayer
    return player.player!!
}

/** Whether the player's volume has reached [volume]. */
fun ExoPlayer.hasVolume(volume: Float) = kotlin.math.abs(this.volume - volume) < 0.001f

/** The main screen with the service manager it binds the playback service through. */
fun mainScreenWithService(): Pair<com.fenritia.cloudsleep.main.MainActivity, com.fenritia.cloudsleep.service.AudioServiceManager> {
    val activity = Robolectric.buildActivity(com.fenritia.cloudsleep.main.MainActivity::class.java).setup().get()
    return activity to com.fenritia.cloudsleep.service.AudioServiceManager(activity, activity)
}

/** Runs [block] on the main thread's coroutine dispatcher, as the app's scopes do, and waits for it. */
fun <T> onMain(block: suspend () -> T): T {
    var result: Result<T>? = null
    kotlinx.coroutines.MainScope().launch { result = runCatching { block() } }
    waitFor("the call on the main thread") { result != null }
    return result!!.getOrThrow()
}

/**
 * Forgets the process's WorkManager. The test JVM keeps one across tests, bound to the app of the test
 * that made it, and androidx.startup makes one only once a JVM; a test that needs one makes its own
 * after this (WorkManager.initialize), and forgets it again at its end.
 */
fun resetWorkManager() {
    WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    WorkManagerImpl.setDelegate(null)
}
