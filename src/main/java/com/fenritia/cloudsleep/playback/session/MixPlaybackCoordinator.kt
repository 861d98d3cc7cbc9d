package com.fenritia.cloudsleep.playback.session

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import appcontext.AppContextHolder
import com.fenritia.cloudsleep.audio.AudioFileConfig
import com.fenritia.cloudsleep.audio.AudioPlaybackRequest
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.service.AudioPlaybackService
import com.fenritia.cloudsleep.service.AudioServiceBinder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One sound of a session: its numeric sound id (the service's track id), asset path and volume; a
 * remote sound ([remote]) plays its file of the remote audio cache instead.
 */
data class MixPlaybackTrack(val id: String, val path: String, val volume: Float, val remote: AudioItemBean? = null)

/** Sounds to play as one session. */
data class MixPlaybackRequest(
    val identity: String,
    val kind: PlaybackKind,
    val tracks: List<MixPlaybackTrack>,
)

/**
 * Plays sessions through the app's playback service (its SOUNDS group): binds the service, loads a
 * request's sounds in place of the group's tracks and plays them, and records the session in
 * [PlaybackSessionHolder].
 */
class MixPlaybackCoordinator(val context: Context) {
    val mutex = Mutex()
    var isDeactivating = false
    val audioSourceInspector = AudioSource()

    /** The playback service, bound on first use. */
    inner class AudioSource {
        val player: AudioSource get() = this
        private var service: AudioPlaybackService? = null
        private var bound: CompletableDeferred<AudioPlaybackService>? = null

        suspend fun service(): AudioPlaybackService? {
            service?.let { return it }
            val waiting = bound ?: CompletableDeferred<AudioPlaybackService>().also { deferred ->
                bound = deferred
                val intent = Intent(context, AudioPlaybackService::class.java)
                context.bindService(intent, object : ServiceConnection {
                    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                        (binder as? AudioServiceBinder)?.service?.let { service = it; deferred.complete(it) }
                    }

                    override fun onServiceDisconnected(name: ComponentName?) {
                        service = null
                        bound = null
                    }
                }, Context.BIND_AUTO_CREATE)
            }
            return withTimeoutOrNull(5_000) { waiting.await() }
        }

        suspend fun pauseScene(group: String, fade: Boolean) {
            service()?.pauseAllForGroup(group, fade)
        }

        /** Pauses the square's group ([fade] out), or plays it again. */
        suspend fun changeState(fade: Boolean) {
            val service = service() ?: return
            if (service.isGroupPlaying(GROUP)) service.pauseAllForGroup(GROUP, fade) else service.playAllForGroup(GROUP)
        }

        suspend fun prepareExternalSource() {
            service()?.let { it.stopAllForGroup(GROUP); it.removeAllTracksForGroup(GROUP) }
        }

        suspend fun stopPlayback() {
            service()?.stopAllForGroup(GROUP)
        }
    }

    fun onDeactivated() {
        PlaybackSessionHolder.sessionManager.reset()
    }

    suspend fun play(request: MixPlaybackRequest): MixPlaybackCommandOutcome = mutex.withLock {
        val session = PlaybackSession(request.identity, request.kind)
        PlaybackSessionHolder.sessionManager.update(PlaybackTransport.PREPARING, session)
        val service = audioSourceInspector.service()
        val started = service != null && request.tracks.isNotEmpty() && runCatching {
            // Remote sounds are downloaded (once) before the group's tracks are replaced.
            val paths = request.tracks.mapIndexed { index, track ->
                track.remote?.let { AudioFileConfig.load(context, it, true, AudioPlaybackRequest(index)).file.absolutePath } ?: track.path
            }
            audioSourceInspector.prepareExternalSource()
            request.tracks.forEachIndexed { index, it -> service.addTrack(it.id, paths[index], it.volume, GROUP) }
            service.playAllForGroup(GROUP) != false
        }.getOrElse { if (it is kotlinx.coroutines.CancellationException) throw it else false }
        PlaybackSessionHolder.sessionManager.update(if (started) PlaybackTransport.PLAYING else PlaybackTransport.IDLE, session.takeIf { started })
        if (started) MixPlaybackCommandOutcome.STARTED else MixPlaybackCommandOutcome.FAILED
    }

    suspend fun pause(fade: Boolean) {
        if (audioSourceInspector.service()?.isGroupPlaying(GROUP) == true) pauseAction(false, fade)
        PlaybackSessionHolder.current()?.let { PlaybackSessionHolder.sessionManager.update(PlaybackTransport.PAUSED, it) }
    }

    suspend fun stop() {
        deactivateAction { stopAction() }
    }

    companion object {
        const val GROUP = "SOUNDS"

        /** The app's coordinator, once the app has started (a new one for a new app process). */
        @Volatile
        private var instance: MixPlaybackCoordinator? = null
        val current: MixPlaybackCoordinator?
            @Synchronized get() {
                val app = AppContextHolder.context?.applicationContext ?: return null
                return instance?.takeIf { it.context === app } ?: MixPlaybackCoordinator(app).also { instance = it; PlaybackSessionHolder.sessionManager.reset() }
            }
    }
}
