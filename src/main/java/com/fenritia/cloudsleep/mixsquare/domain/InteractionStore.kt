/*
 * Keeps one like, favourite and play state per viewer and post, which this class changes only
 * under its lock and republishes as a fresh map after each change. Server pages and details come
 * in through mergePosts, which protects a toggle still in flight. A toggle changes the state
 * first, then calls the server and settles on its answer or on the old values.
 * CurrentOwnerProvider supplies the viewer half of each key, MixSquareCurrentGuard a counter for
 * dropping stale play answers, and InteractionStoreHolder the single process-wide store.
 */
package com.fenritia.cloudsleep.mixsquare.domain

import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePostDto
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareRemoteDataSource
import com.fenritia.cloudsleep.utils.UserSession
import identity.GuestIdProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** A post as one viewer (the signed-in user, or "guest") sees it. */
data class MixSquareInteractionKey(val ownerId: String, val postId: String)

/**
 * mergePosts and the feed's InteractionState builder pass playCount, favoriteCount, likeCount,
 * favorited and liked by position, so reordering these fields would silently swap values. A null
 * playCount means no count is known.
 */
data class MixSquareInteractionState(
    val playCount: Long? = null,
    val favoriteCount: Long = 0L,
    val likeCount: Long = 0L,
    val isFavorited: Boolean = false,
    val isLiked: Boolean = false,
    val isFavoritePending: Boolean = false,
    val isLikePending: Boolean = false,
)

/** How a like or favourite toggle ended. */
enum class MixSquareToggleOutcome { APPLIED, FAILED, IGNORED }

/** The viewer whose likes, favourites and counts are meant: "user:<id>" when signed in, else "guest:<guest id>" (as the feed names it). */
object CurrentOwnerProvider {
    fun current(): String {
        val userId = UserSession.currentUserId()
        // This needs both a signed-in session and a non-blank id: id "42" gives "user:42", and a
        // blank id falls back to the guest key.
        return if (UserSession.isLoggedIn() && userId.isNotBlank()) "user:$userId" else "guest:${GuestIdProvider.guestId()}"
    }
}

/** The access generation: moves on when the account or its membership changes, so older play answers drop. */
object MixSquareCurrentGuard {
    @JvmField
    val generation = java.util.concurrent.atomic.AtomicLong(0L)

    /**
     * A caller that read generation before a request compares it here afterwards, and any
     * increment in between makes the answer stale.
     */
    fun isCurrent(value: Long): Boolean = value == generation.get()
}

/**
 * Likes, favourites and counts of the posts shown, one state a viewer and post, shared by the feed
 * and the detail screen. A toggle shows at once (pending), goes to the server, and takes the
 * server's answer, or goes back when the call fails.
 */
class InteractionStore(private val remote: () -> MixSquareRemoteDataSource) {
    /**
     * A mutable box, so applyPlayCount and update change a state in place while mergePosts
     * replaces the whole entry.
     */
    class Entry(var state: MixSquareInteractionState)

    val lock = Any()
    val entries = HashMap<MixSquareInteractionKey, Entry>()
    private val _interactions = MutableStateFlow<Map<MixSquareInteractionKey, MixSquareInteractionState>>(emptyMap())
    val interactions: StateFlow<Map<MixSquareInteractionKey, MixSquareInteractionState>> = _interactions.asStateFlow()

    private fun publish() {
        /**
         * Copies the states into a new map. StateFlow skips a value equal to the current one, so a
         * change that leaves every state the same emits nothing.
         */
        _interactions.value = entries.mapValues { it.value.state }
    }

    /** Takes the server's values of [posts]; a pending toggle keeps its own side unless [overwrite]. */
    fun mergePosts(ownerId: String, overwrite: Boolean, posts: List<MixSquarePostDto>) = synchronized(lock) {
        for (post in posts) {
            val key = MixSquareInteractionKey(ownerId, post.postId)
            val old = entries[key]?.state
            val fresh = MixSquareInteractionState(post.playCount, post.favoriteCount, post.likeCount, post.favorited, post.liked)
            // Example without overwrite: a pending like holds liked=true and likeCount=11, and the
            // server says false and 10. The like side stays true, 11 and pending, while the
            // favourite side takes the server's values. With overwrite, the server's values win
            // and both pending flags are cleared.
            entries[key] = Entry(
                if (old == null || overwrite) fresh else fresh.copy(
                    favoriteCount = if (old.isFavoritePending) old.favoriteCount else fresh.favoriteCount,
                    isFavorited = if (old.isFavoritePending) old.isFavorited else fresh.isFavorited,
                    isFavoritePending = old.isFavoritePending,
                    likeCount = if (old.isLikePending) old.likeCount else fresh.likeCount,
                    isLiked = if (old.isLikePending) old.isLiked else fresh.isLiked,
                    isLikePending = old.isLikePending,
                ),
            )
        }
        publish()
    }

    fun syncPosts(ownerId: String, overwrite: Boolean, posts: List<MixSquarePostDto>) = mergePosts(ownerId, overwrite, posts)

    fun mergeDetail(ownerId: String, post: MixSquarePostDto) = mergePosts(ownerId, false, listOf(post))

    fun applyPlayCount(playCount: Long, ownerId: String, postId: String) = synchronized(lock) {
        val entry = entries[MixSquareInteractionKey(ownerId, postId)] ?: return@synchronized
        // This only raises the count: a stored 120 with a reported 118 keeps 120, and a null
        // stored count counts as 0. A post with no entry is skipped.
        entry.state = entry.state.copy(playCount = maxOf(playCount, entry.state.playCount ?: 0L))
        publish()
    }

    fun updatePlayCount(playCount: Long, ownerId: String, postId: String) = applyPlayCount(playCount, ownerId, postId)

    private fun update(key: MixSquareInteractionKey, change: (MixSquareInteractionState) -> MixSquareInteractionState) =
        synchronized(lock) {
            // A missing key changes nothing, yet publish still runs.
            entries[key]?.let { it.state = change(it.state) }
            publish()
        }

    suspend fun toggleLike(ownerId: String, postId: String): MixSquareToggleOutcome {
        val key = MixSquareInteractionKey(ownerId, postId)
        val before = synchronized(lock) {
            val state = entries[key]?.state ?: return MixSquareToggleOutcome.IGNORED
            if (state.isLikePending) return MixSquareToggleOutcome.IGNORED
            val liked = !state.isLiked
            // Flips the like at once and marks it pending. The count never drops below 0, so
            // liked=true with likeCount=0 becomes false and 0.
            entries[key]!!.state = state.copy(isLiked = liked, isLikePending = true,
                likeCount = (state.likeCount + if (liked) 1 else -1).coerceAtLeast(0L))
            publish()
            state
        }
        // Sends the wanted state. remote() is called for each toggle, and the holder's factory
        // builds a new data source each time.
        val result = runCatching { remote().like(postId, !before.isLiked) }
        // Success takes the server's liked value and count; failure restores the values from
        // before the flip. Either way pending clears, so the next toggle is accepted.
        update(key) { state ->
            result.fold(
                { state.copy(isLiked = it.liked, likeCount = it.likeCount, isLikePending = false) },
                { state.copy(isLiked = before.isLiked, likeCount = before.likeCount, isLikePending = false) },
            )
        }
        return if (result.isSuccess) MixSquareToggleOutcome.APPLIED else MixSquareToggleOutcome.FAILED
    }

    suspend fun toggleFavorite(ownerId: String, postId: String): MixSquareToggleOutcome {
        val key = MixSquareInteractionKey(ownerId, postId)
        // Same steps as toggleLike, on the favourite side. The two pending flags are separate, so
        // a like and a favourite can be in flight together.
        val before = synchronized(lock) {
            val state = entries[key]?.state ?: return MixSquareToggleOutcome.IGNORED
            if (state.isFavoritePending) return MixSquareToggleOutcome.IGNORED
            val favorited = !state.isFavorited
            entries[key]!!.state = state.copy(isFavorited = favorited, isFavoritePending = true,
                favoriteCount = (state.favoriteCount + if (favorited) 1 else -1).coerceAtLeast(0L))
            publish()
            state
        }
        val result = runCatching { remote().favorite(postId, !before.isFavorited) }
        update(key) { state ->
            result.fold(
                { state.copy(isFavorited = it.favorited, favoriteCount = it.favoriteCount, isFavoritePending = false) },
                { state.copy(isFavorited = before.isFavorited, favoriteCount = before.favoriteCount, isFavoritePending = false) },
            )
        }
        return if (result.isSuccess) MixSquareToggleOutcome.APPLIED else MixSquareToggleOutcome.FAILED
    }
}

object InteractionStoreHolder {
    val instance = InteractionStore { MixSquareRemoteDataSource() }
    /**
     * lazyOf wraps the already built instance, so store.value is that same object.
     */
    val store: Lazy<InteractionStore> = lazyOf(instance)
}
