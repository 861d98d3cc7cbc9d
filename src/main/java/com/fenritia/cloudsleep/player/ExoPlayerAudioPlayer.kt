/*
 * Wraps one ExoPlayer behind MixPlayerListener, turning ExoPlayer callbacks into PlaybackState
 * values that go to a StateFlow and to every registered MixPlayerEvents listener. Suspend commands
 * switch to Dispatchers.Main, then either call the player directly or hand this instance to action
 * objects such as LoadAudio, StopAction, SetVolumeAction and the fade launchers, which work on its
 * internal fields. A coroutine started at construction copies the current position into
 * positionFlow every 500 ms until the player becomes null. After release the player stays null, so
 * the direct player calls do nothing.
 */
package com.fenritia.cloudsleep.player

import android.content.Context
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ExoPlayerAudioPlayer (
    internal val context: Context,
    internal val scope: CoroutineScope
) : MixPlayerListener, Player.Listener {
    /**
     * Copy-on-write means forEach walks a snapshot, so a listener added during a callback dispatch
     * cannot cause a ConcurrentModificationException.
     */
    internal val listeners = CopyOnWriteArrayList<MixPlayerEvents>()

    /**
     * Null only after release; every access is null-safe, and the polling loop treats null as its
     * stop signal.
     */
    internal var player: ExoPlayer? = null
    internal var positionJob: Job? = null
    private val isPlayingFlow = MutableStateFlow(false)
    internal val positionFlow = MutableStateFlow(0L)
    private val durationFlow = MutableStateFlow(0L)
    internal val volumeFlow = MutableStateFlow(1f)

    /**
     * Internal so the action classes can set it; the public state property is the read-only view
     * of the same flow.
     */
    internal val mutableState = MutableStateFlow<PlaybackState>(PlaybackState.IDLE)
    override val state: StateFlow<PlaybackState> = mutableState.asStateFlow()
    /**
     * Plain copy of the current volume, kept next to volumeFlow; release resets both to 1.
     */
    internal var volume = 1f

    /**
     * Job started by the action code; release cancels it together with the position poller.
     */
    internal var pendingJob: Job? = null

    init {
        createPlayer()
    }

    private fun createPlayer() {
        // Registering this object is what routes all the overridden Player.Listener callbacks
        // below here.
        player = ExoPlayer.Builder(context).build().apply {
            addListener(this@ExoPlayerAudioPlayer)
        }

        // Cancelling any earlier poller first leaves only one loop writing positionFlow.
        positionJob?.cancel()
        positionJob = scope.launch {
            // The condition is checked again every 500 ms, so the loop also ends once release has
            // set player to null, even without cancellation.
            while (player != null) {
                player?.let { p ->
                    positionFlow.value = p.currentPosition
                }
                delay(500)
            }
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        val newState = when (playbackState) {
            Player.STATE_IDLE -> PlaybackState.IDLE
            Player.STATE_BUFFERING -> PlaybackState.LOADING
            // READY alone is not audible playback: it maps to PLAYING only if the last
            // onIsPlayingChanged reported true, otherwise to READY.
            Player.STATE_READY -> if (isPlayingFlow.value) PlaybackState.PLAYING else PlaybackState.READY
            Player.STATE_ENDED -> PlaybackState.STOPPED
            else -> PlaybackState.IDLE
        }
        mutableState.value = newState
        listeners.forEach { it.onStateChanged(newState) }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingFlow.value = isPlaying
        val newState = when {
            isPlaying -> PlaybackState.PLAYING
            // Stopping while still READY counts as PAUSED rather than READY; if the player is
            // neither ready nor ended, for example while buffering, the previous state is kept.
            player?.playbackState == Player.STATE_READY -> PlaybackState.PAUSED
            player?.playbackState == Player.STATE_ENDED -> PlaybackState.STOPPED
            else -> state.value
        }
        mutableState.value = newState

        listeners.forEach { it.onStateChanged(newState) }
    }

    override suspend fun pause() {
        withContext(Dispatchers.Main) {
            player?.pause()
        }
    }

    override suspend fun fadeIn() {
        withContext(Dispatchers.Main) {
            FadeInLauncher(this@ExoPlayerAudioPlayer, 1000L).run()
        }
    }

    override suspend fun fadeOut() {
        withContext(Dispatchers.Main) {
            val duration = 1000L
            FadeOutLauncher(this@ExoPlayerAudioPlayer, duration).run()
        }
    }

    override suspend fun setVolume(volume: Float) {
        withContext(Dispatchers.Main) {
            SetVolumeAction(volume, this@ExoPlayerAudioPlayer).run()
        }
    }

    override fun getState(): PlaybackState = state.value

    override fun addListener(listener: MixPlayerEvents) {
        listeners.add(listener)
    }

    override suspend fun loadAudio(assetPath: String): Boolean = withContext(Dispatchers.Main) {
        LoadAudio(this@ExoPlayerAudioPlayer, assetPath).run()
    }

    override suspend fun resume() {
        withContext(Dispatchers.Main) {
            // Sets playWhenReady instead of starting at once, so playback begins as soon as the
            // player reaches READY.
            player?.playWhenReady = true
        }
    }

    override suspend fun stop() {
        withContext(Dispatchers.Main) {
            StopAction(this@ExoPlayerAudioPlayer).run()
        }
    }

    override suspend fun setLooping(looping: Boolean) {
        withContext(Dispatchers.Main) {
            SetLoopingAction(this@ExoPlayerAudioPlayer, looping).run()
        }
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        // Seeks and wrap-arounds are published at once instead of waiting up to 500 ms for the
        // next poll.
        positionFlow.value = newPosition.positionMs
        listeners.forEach { it.onPositionChanged( newPosition.positionMs) }
        if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
            listeners.forEach { it.javaClass }
        }
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        player?.let { exoPlayer ->
            if (exoPlayer.duration != C.TIME_UNSET) {
                durationFlow.value = exoPlayer.duration
            }
        }
    }

    override suspend fun release() {
        withContext(Dispatchers.Main) {
            // Đảm bảo hủy bỏ các coroutines
            positionJob?.cancel()
            pendingJob?.cancel()

            // Giải phóng player
            player?.apply {
                // Detaching before release stops teardown callbacks from reaching this object
                // after its listeners are cleared.
                removeListener(this@ExoPlayerAudioPlayer)
                release()
            }
            player = null

            // Xóa tất cả listeners
            listeners.clear()

            // Reset states về mặc định
            isPlayingFlow.value = false
            positionFlow.value = 0
            durationFlow.value = 0
            volume = 1f
            volumeFlow.value = 1f
            mutableState.value = PlaybackState.IDLE
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        val exception = AudioPlayerException.PlaybackException("ExoPlayer error: ${error.message}")
        // ERROR is set directly, so a later onPlaybackStateChanged callback can replace it with
        // another state.
        mutableState.value = PlaybackState.ERROR
        listeners.forEach { it.onError(exception) }
    }

    private suspend fun ExoPlayer.getVolume(): Float = withContext(Dispatchers.IO) {
        volume
    }

    private suspend fun ExoPlayer.fadeIn(
        targetPlayer: ExoPlayerAudioPlayer,
        duration: Long = 1000) {
        val steps = 10
        val stepDuration = duration / steps
        val initialVolume = getVolume()

        targetPlayer.pendingJob?.cancel()

            repeat(steps) { step ->
            val progress = (step + 1) / steps.toFloat()
            targetPlayer.setVolume(initialVolume + (1f - initialVolume) * progress)
            delay(stepDuration)
        }
    }

    private suspend fun ExoPlayer.fadeOut(
        duration: Long = 1000,
        ) {
        val steps = 10
        val stepDuration = duration / steps
        val startVolume = getVolume()
        pendingJob?.cancel()

        repeat(steps) { step ->
            val progress = 1f - ((step + 1) / steps.toFloat())
            setVolume(startVolume * progress)
            delay(stepDuration)
        }
    }
}
