package com.fenritia.cloudsleep.mixsquare.publish

import android.content.Context
import android.net.Uri
import app.asset.AssetDecryptor
import appcontext.AppContextHolder
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareRecipeItemDto
import com.fenritia.cloudsleep.models.AudioOrigin
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

enum class MixSquarePublishPreviewPhase { IDLE, PREPARING, PLAYING, PAUSED, FAILED }

/** What a preview plays: the confirmed recipe, the recipe sheet's selection, or one sound of the sheet. */
enum class MixSquarePublishPreviewMode { CONFIRMED_MIX, SHEET_MIX, SHEET_SINGLE }

/** The publish flow's preview: what plays, how far of its length, and which sound for a single one. */
data class PreviewState(
    val mode: MixSquarePublishPreviewMode? = null,
    val phase: MixSquarePublishPreviewPhase = MixSquarePublishPreviewPhase.IDLE,
    val position: Long = 0L,
    val duration: Long = 0L,
    val audioId: String? = null,
    val originType: AudioOrigin = AudioOrigin.OFFICIAL,
)

/** The user's own playback when a preview took it over: whether it played, and in which session. */
data class MixSquarePublishPlaybackSnapshot(val revision: Long, val sessionId: String?, val wasPlaying: Boolean)

/**
 * Plays a preview's sounds (the app's bundled `audio/<icon key>.wav`), one looping player each.
 * The flag MIX_SQUARE_PUBLISH_PREVIEW of [store] says whether they sound: clearing it pauses them.
 */
class PreviewSyncService(private val context: Context) {
    val store = FlagStore()
    private var players: List<ExoPlayer> = emptyList()

    inner class FlagStore {
        private val flags = ConcurrentHashMap<String, Boolean>()

        suspend fun setFlag(key: String, value: Boolean) {
            flags[key] = value
            withContext(Dispatchers.Main) { players.forEach { it.playWhenReady = value } }
        }

        fun flag(key: String): Boolean = flags[key] == true
    }

    suspend fun startPreview(selection: List<MixSquareRecipeItemDto>): Boolean = withContext(Dispatchers.Main) {
        release()
        val tracks = selection.filter { !it.iconSrc.isNullOrBlank() }
        players = tracks.mapNotNull { item ->
            val file = runCatching { AssetDecryptor.getDecryptedAssetFile(context, "audio/${item.iconSrc}.wav") }.getOrNull()
                ?: return@mapNotNull null
            ExoPlayer.Builder(context).build().apply {
                setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
                repeatMode = Player.REPEAT_MODE_ONE
                volume = item.volume.coerceIn(0f, 1f)
                prepare()
                playWhenReady = true
            }
        }
        store.setFlag(FLAG, players.isNotEmpty())
        players.isNotEmpty() && players.size == tracks.size
    }

    suspend fun updateQueue(selection: List<MixSquareRecipeItemDto>): Boolean = startPreview(selection)

    suspend fun resumePlayback(): Boolean {
        if (players.isEmpty()) return false
        store.setFlag(FLAG, true)
        return true
    }

    suspend fun reset() {
        withContext(Dispatchers.Main) { release() }
        store.setFlag(FLAG, false)
    }

    private fun release() {
        players.forEach { it.release() }
        players = emptyList()
    }

    companion object {
        const val FLAG = "MIX_SQUARE_PUBLISH_PREVIEW"
    }
}

/** The app's one publish preview player (a new one for a new app process). */
object MixSquarePublishPreviewEngineHolder {
    private var instance: PreviewSyncService? = null
    private var owner: Context? = null

    val current: PreviewSyncService?
        @Synchronized get() {
            val app = AppContextHolder.context?.applicationContext ?: return null
            return instance?.takeIf { owner === app } ?: PreviewSyncService(app).also { instance = it; owner = app }
        }
}

/**
 * The publish flow's preview: plays a selection for [PREVIEW_MS] through the service that
 * [serviceProvider] gives, taking over the user's own playback for as long as it plays
 * ([acquireSession]) and giving it back when it ends ([releaseSessionBlock]). Each play, stop or end
 * starts a new generation; the work of an older one drops its result.
 */
class MixSquarePublishPreviewController(
    val scope: CoroutineScope,
    val serviceProvider: () -> Any?,
    private val acquireSession: suspend () -> Unit,
    private val releaseSessionBlock: suspend () -> Unit,
) {
    val uiState = MutableStateFlow(PreviewState())
    val state: StateFlow<PreviewState> = uiState.asStateFlow()
    var generation = 0L
    var ready = false
    var audioSelection: List<MixSquareRecipeItemDto> = emptyList()
    var timerJob: Job? = null
    val tickMs = 250L

    suspend fun awaitReady() = acquireSession()

    suspend fun releaseSession() {
        ready = false
        releaseSessionBlock()
    }

    /** Plays [recipe] from its start (nothing for an empty one). */
    fun play(
        mode: MixSquarePublishPreviewMode,
        recipe: List<MixSquareRecipeItemDto>,
        audioId: String? = null,
        originType: AudioOrigin = AudioOrigin.OFFICIAL,
    ) {
        if (recipe.isEmpty()) return stop()
        val next = ++generation
        timerJob?.cancel()
        audioSelection = recipe.map { it.copy() }
        uiState.value = PreviewState(mode, MixSquarePublishPreviewPhase.PREPARING, 0L, PREVIEW_MS, audioId, originType)
        scope.launch { start(next) }
    }

    /** A tap on a preview: pauses or resumes the one that plays, else plays this one. */
    fun toggle(
        mode: MixSquarePublishPreviewMode,
        recipe: List<MixSquareRecipeItemDto>,
        audioId: String? = null,
        originType: AudioOrigin = AudioOrigin.OFFICIAL,
    ) {
        val current = uiState.value
        val same = current.mode == mode && current.audioId == audioId && current.originType == originType
        val gen = generation
        when {
            same && current.phase == MixSquarePublishPreviewPhase.PLAYING -> {
                timerJob?.cancel()
                scope.launch { pause(gen) }
            }
            same && current.phase == MixSquarePublishPreviewPhase.PAUSED -> scope.launch { resume(gen) }
            else -> play(mode, recipe, audioId, originType)
        }
    }

    /** The selection of a playing [mode] preview changed: it plays the new one. */
    fun setRecipe(mode: MixSquarePublishPreviewMode, items: List<MixSquareRecipeItemDto>) {
        val current = uiState.value
        if (current.mode != mode || current.phase == MixSquarePublishPreviewPhase.IDLE) return
        if (items.isEmpty()) return stop()
        audioSelection = items.map { it.copy() }
        val gen = generation
        scope.launch { update(gen) }
    }

    fun stop() {
        val hadSession = ready
        val gen = ++generation
        timerJob?.cancel()
        uiState.value = PreviewState()
        scope.launch { stop(hadSession, gen) }
    }

    /** The preview could not play: it shows FAILED and gives the playback back. */
    fun resetPlayback() {
        val hadSession = ready
        ++generation
        timerJob?.cancel()
        uiState.value = uiState.value.copy(phase = MixSquarePublishPreviewPhase.FAILED, position = 0L)
        scope.launch { fail(hadSession) }
    }

    /** The preview played its whole length. */
    fun complete() = stop()

    companion object {
        const val PREVIEW_MS = 15_000L
    }
}
