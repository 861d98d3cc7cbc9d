/*
 * Plays a short preview of a mix of sounds and publishes its progress as a state flow. play loads
 * every track through prepareAll, builds an ActiveEngine from the loaded files and their volumes,
 * stores it under lock and reports PREPARING. A loop started in init calls tick every 250 ms,
 * which advances the position while the engine plays and releases it once the duration is reached.
 * stop, stopNow and refresh release the engine, and applyActive pauses or resumes its players.
 */
package com.fenritia.cloudsleep.mixsquare.preview

import com.fenritia.cloudsleep.audio.AudioLoadResult
import com.fenritia.cloudsleep.models.AudioItemBean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MixSquarePreviewController(scope: CoroutineScope) {

    init {
        // Periodically advance the preview while the scope is alive
        scope.launch {
            while (isActive) {
                delay(TICK_INTERVAL_MS)
                tick()
            }
        }
    }

    /** Moves the preview on by one tick; at its length it completes and its players go. */
    private suspend fun tick(): Boolean {
        val current = state.value
        val engine = synchronized(lock) { activeEngine } ?: return false
        if (current.status == MixSquarePreviewStatus.PAUSED) return false
        val playing = engine.isPlaying
        // The position grows by one tick only while playing and is capped at the duration. For
        // example, 1000 ms of 1100 ms gives 1100, so the preview completes.
        val position = if (playing) (current.positionMs + TICK_INTERVAL_MS).coerceAtMost(current.durationMs) else current.positionMs
        if (position >= current.durationMs) {
            discardLocked()
            // This write must follow discardLocked, which resets the state to its default.
            state.value = current.copy(status = MixSquarePreviewStatus.COMPLETED, positionMs = current.durationMs)
            return true
        }
        // A stalled engine at 0 ms is still preparing; a stall later on counts as buffering.
        val status = if (playing) MixSquarePreviewStatus.PLAYING else if (position == 0L) MixSquarePreviewStatus.PREPARING
            else MixSquarePreviewStatus.BUFFERING
        state.value = current.copy(status = status, positionMs = position)
        return true
    }

    private suspend fun discardLocked() {
        // NonCancellable lets the release and the reset finish even when the calling coroutine is
        // cancelled.
        withContext(NonCancellable) {
            // Taking the engine and clearing it under one lock means only one caller gets to
            // release it.
            val engine = synchronized(lock) { activeEngine.also { activeEngine = null } }
            engine?.release()
            activeItem = null
            sessionState = MixSquarePreviewSession()
            state.value = MixSquarePreviewState()
        }
    }

    /** Starts [request]'s preview in place of any other; false when its sounds can't be played. */
    suspend fun play(request: MixSquarePreviewRequest): Boolean {
        discardLocked()
        val context = MixSquarePreviewRepositoryHolder.context ?: return false
        // The sounds are loaded first (a remote one downloaded into the cache), each with its volume.
        val completed = mutableListOf<Pair<AudioItemBean, AudioLoadResult>>()
        val session = MixSquarePreviewSession().also { sessionState = it }
        val prepared = runCatching { coroutineScope { prepareAll(context, request.tracks.map { it.first }, session, completed) } }
        // Cancellation is rethrown, so a cancelled play does not return false.
        if (prepared.exceptionOrNull() is CancellationException) throw prepared.exceptionOrNull()!!
        // Loaded sounds are matched to tracks by identity. Tracks that failed to load are dropped,
        // and request order is kept.
        val files = request.tracks.mapNotNull { (item, volume) -> completed.firstOrNull { it.first === item }?.let { it.second.file to volume } }
        if (prepared.isFailure || files.isEmpty()) return false
        val engine = runCatching { ActiveEngine(context, files) }.getOrElse { return false }
        synchronized(lock) {
            activeEngine = engine
            activeItem = request
        }
        // The state stays PREPARING until tick sees the engine playing.
        state.value = MixSquarePreviewState(request.postId, MixSquarePreviewStatus.PREPARING, request.durationMs, 0L)
        return true
    }

    suspend fun stop() = discardLocked()

    fun stopNow() {
        // Releases on the calling thread without suspending.
        synchronized(lock) { activeEngine.also { activeEngine = null } }?.release()
        activeItem = null
        state.value = MixSquarePreviewState()
    }

    /** Access may have changed: a preview started under it stops. */
    suspend fun refresh() {
        if (synchronized(lock) { activeEngine } != null) discardLocked()
    }

    /** The app went to the background (or came back): a playing preview pauses (or goes on). */
    fun applyActive(active: Boolean) {
        val engine = synchronized(lock) { activeEngine } ?: return
        val current = state.value
        // When nothing is active, the early return above leaves the state untouched.
        engine.players.forEach { it.playWhenReady = active }
        // PAUSED makes tick stop advancing the position.
        state.value = current.copy(status = if (active) MixSquarePreviewStatus.PLAYING else MixSquarePreviewStatus.PAUSED)
    }

    private val lock = Any()
    private var activeEngine: ActiveEngine? = null
    private var activeItem: Any? = null
    private var sessionState: MixSquarePreviewSession? = null
    val state = MutableStateFlow(MixSquarePreviewState())
    val previewStates: StateFlow<MixSquarePreviewState> get() = state

    private companion object {
        /**
         * Also the number of milliseconds added to the position on each playing tick.
         */
        const val TICK_INTERVAL_MS = 250L
    }
}
