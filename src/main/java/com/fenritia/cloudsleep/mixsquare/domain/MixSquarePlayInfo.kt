package com.fenritia.cloudsleep.mixsquare.domain

import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePlayAccessResponseDto
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePostDto
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareRecipeItemDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

enum class MixSquarePlayMode { FULL, PREVIEW, BLOCKED }

/** What the server allows a viewer to play of a post: the mode, the preview length and the sounds. */
data class MixSquarePlayInfo(
    val postId: String,
    val ownerId: String,
    val mode: MixSquarePlayMode,
    val accessTier: String,
    val previewDurationMs: Long,
    val blockedReason: String?,
    /** The recipe less the sounds the server lists as unavailable. */
    val playableRecipe: List<MixSquareRecipeItemDto>,
) {
    companion object {
        fun fromPlayAccess(dto: MixSquarePlayAccessResponseDto, recipe: List<MixSquareRecipeItemDto>): MixSquarePlayInfo {
            val mode = when (dto.playMode.uppercase()) {
                "FULL" -> MixSquarePlayMode.FULL
                "PREVIEW" -> MixSquarePlayMode.PREVIEW
                else -> MixSquarePlayMode.BLOCKED
            }
            val unavailable = dto.unavailableAudioIds.toSet()
            return MixSquarePlayInfo(
                "", "", mode, dto.accessTier, dto.previewDurationSeconds.coerceAtLeast(0) * 1000L,
                dto.blockedReason, recipe.filter { it.audioId !in unavailable },
            )
        }

        fun fromAccess(dto: MixSquarePlayAccessResponseDto, recipe: List<MixSquareRecipeItemDto>) = fromPlayAccess(dto, recipe)
    }
}

/** [access] bound to this post and viewer. */
fun MixSquarePostDto.toPlayInfo(ownerId: String, access: MixSquarePlayInfo): MixSquarePlayInfo =
    access.copy(postId = postId, ownerId = ownerId)

/** The play plan shown for a post, and whether its access is still being asked. */
data class MixSquarePlayState(val plan: MixSquarePlayInfo?, val isResolving: Boolean)

/** The feed's name for a post's play state. */
typealias MixSquarePlaybackState = MixSquarePlayState

/**
 * The play-access request in flight for each post: one a post, tied to the access generation it
 * began in; a newer request or generation makes an older answer stale.
 */
object PlayRequestTracker {
    private val pending = HashMap<String, Long>()
    private val _state = MutableStateFlow<Map<String, MixSquarePlayState>>(emptyMap())
    val state: StateFlow<Map<String, MixSquarePlayState>> = _state.asStateFlow()

    @Synchronized
    fun begin(generation: Long, postId: String) {
        pending[postId] = generation
        _state.value = _state.value + (postId to MixSquarePlayState(_state.value[postId]?.plan, true))
    }

    fun start(generation: Long, postId: String) = begin(generation, postId)

    fun abandon(generation: Long, postId: String) = cancel(generation, postId)

    /** The play states as the feed keys them: by the current viewer and post. */
    val accessStates: Flow<Map<InteractionKey, MixSquarePlayState>>
        get() = state.map { states -> val owner = CurrentOwnerProvider.current(); states.mapKeys { InteractionKey(owner, it.key) } }

    @Synchronized
    fun cancel(generation: Long, postId: String) {
        if (pending[postId] != generation) return
        pending.remove(postId)
        _state.value = _state.value + (postId to MixSquarePlayState(_state.value[postId]?.plan, false))
    }

    /** True when [info] answers the latest request of [postId] in the current generation; it then settles. */
    @Synchronized
    fun isCurrent(postId: String, generation: Long, info: MixSquarePlayInfo): Boolean {
        if (pending[postId] != generation || !MixSquareCurrentGuard.isCurrent(generation)) return false
        pending.remove(postId)
        _state.value = _state.value + (postId to MixSquarePlayState(info, false))
        return true
    }
}
