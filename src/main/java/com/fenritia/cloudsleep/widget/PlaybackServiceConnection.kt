package com.fenritia.cloudsleep.widget

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import com.fenritia.cloudsleep.service.AudioServiceBinder
import launcher.CoroutineLauncher

/**
 * The widget's one-off bind to the playback service: once connected it plays or pauses as the tap
 * asked (togglePlaybackBlock), which then unbinds.
 */
class PlaybackServiceConnection(
    private val context: Context,
    private val shouldPlay: Boolean,
) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        val binder = service as? AudioServiceBinder
        if (binder == null) {
            WidgetServiceController.isBinding = false
            runCatching { context.unbindService(this) }
            return
        }
        CoroutineLauncher.launch {
            togglePlaybackBlock(shouldPlay, binder.service, context, this@PlaybackServiceConnection)
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        WidgetServiceController.isBinding = false
    }
}
