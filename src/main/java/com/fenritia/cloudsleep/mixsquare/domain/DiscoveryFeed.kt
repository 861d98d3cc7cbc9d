package com.fenritia.cloudsleep.mixsquare.domain

import android.util.Log
import com.fenritia.cloudsleep.main.mix.DiscoverySort
import com.fenritia.cloudsleep.mixsquare.data.FeedSnapshotKey
import com.fenritia.cloudsleep.mixsquare.data.MixSquareFeedCache
import com.fenritia.cloudsleep.mixsquare.data.MixSquareRepository
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareFeedRequestDto
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePostDto
import com.fenritia.cloudsleep.session.SessionManager
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The feed's names for the interaction store's key, state and toggle outcome. */
typealias InteractionKey = MixSquareInteractionKey
typealias InteractionState = MixSquareInteractionState
typealias ToggleResult = MixSquareToggleOutcome

/** An interaction state built from a post's own counters (as the feed shows a post the store lacks). */
@Suppress("UNUSED_PARAMETER")
fun InteractionState(postId: String, liked: Boolean, likeCount: Long, favorited: Boolean, favoriteCount: Long, playCount: Long) =
    MixSquareInteractionState(playCount, favoriteCount, likeCount, favorited, liked)

/** What the feed shows: all posts, the members' posts, or one tag's. [key] names the filter in caches and pages. */
sealed class DiscoveryFilter(val value: String) {
    fun key(): String = value
    fun wireKey(): String = value
    open val tagId: Int? get() = null
    open val accessTier: String? get() = null
}

object FilterAll : DiscoveryFilter("all")

object FilterAlternate : DiscoveryFilter("premium") {
    override val accessTier: String get() = "PREMIUM"
}

data class TagFilter(override val tagId: Int) : DiscoveryFilter("tag:$tagId")

/** One feed request: the viewer and session generation it is for, the sort, the filter and the cache scope. */
data class DiscoveryQuery(
    val ownerId: String,
    val generation: Long,
    val sort: DiscoverySort,
    val filter: DiscoveryFilter,
    val cacheScope: String,
)

/** The feed of one query as loaded so far, and what is loading. */
data class DiscoveryPagingState(
    val query: DiscoveryQuery? = null,
    val posts: List<MixSquarePostDto> = emptyList(),
    val nextCursor: String? = null,
    val hasMore: Boolean = true,
    val isLoading: Boolean = false,
    val isLoaded: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val errorMessage: String? = null,
    val loadMoreFailed: Boolean = false,
) {
    /** The viewer and generation the state was loaded for. */
    val owner: DiscoveryQuery? get() = query
    val hasError: Boolean get() = errorMessage != null || loadMoreFailed
}

enum class FeedSelectionResult { CACHED, STALE }

object FeedLogger {
    fun log(event: String, query: DiscoveryQuery, result: String, count: Int?, cursor: String?) {
        Log.d("MixFeed", "$event ${query.sort.wireValue}/${query.filter.key()} $result count=$count cursor=$cursor")
    }
}

/**
 * Loads the discovery feed page by page for one query at a time: each page is kept in the feed cache
 * (so the detail screen and a later visit show it at once) and its posts' counters go to the
 * interaction store. A load whose request id is no longer the latest is dropped.
 */
class FeedController(
    private val repository: MixSquareRepository,
    val feedCache: MixSquareFeedCache,
    val interactionStore: InteractionStore,
) {
    val lock = Any()
    val requestCounter = AtomicLong(0)
    val cacheScope: String = SessionManager.sessionId.get()
    val mutableState = MutableStateFlow(DiscoveryPagingState())
    val state: StateFlow<DiscoveryPagingState> = mutableState.asStateFlow()

    fun applyInteractions(snapshot: FeedSnapshot, ownerId: String): FeedSnapshot {
        val states = interactionStore.interactions.value
        return snapshot.copy(posts = snapshot.posts.map { post ->
            val s = states[InteractionKey(ownerId, post.postId)] ?: return@map post
            post.copy(liked = s.isLiked, likeCount = s.likeCount, favorited = s.isFavorited,
                favoriteCount = s.favoriteCount, playCount = s.playCount ?: post.playCount)
        })
    }

    /** Loads the first page of [query] (or the next one when [append]). */
    suspend fun loadPage(query: DiscoveryQuery, requestId: Long, refresh: Boolean, append: Boolean = false) {
        val before = synchronized(lock) {
            if (requestId != requestCounter.get()) return
            mutableState.value.also {
                mutableState.value = if (append) it.copy(isLoadingMore = true, loadMoreFailed = false)
                else it.copy(query = query, isLoading = !refresh, isRefreshing = refresh, errorMessage = null)
            }
        }
        val cursor = if (append) before.nextCursor else null
        val result = try {
            Result.success(repository.api.getFeed(MixSquareFeedRequestDto(query.sort.wireValue, query.filter.tagId,
                query.filter.accessTier, cursor, 20, query.cacheScope)))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
        synchronized(lock) {
            if (requestId != requestCounter.get()) return
            val current = mutableState.value
            mutableState.value = result.fold(
                { page ->
                    val posts = if (append) (current.posts + page.list).distinctBy { it.postId } else page.list
                    interactionStore.syncPosts(query.ownerId, !append, page.list)
                    val snapshot = FeedSnapshot(posts, page.nextCursor, page.hasMore)
                    synchronized(feedCache) {
                        feedCache.put(FeedSnapshotKey(query.ownerId, query.sort.wireValue, query.filter.wireKey(), query.cacheScope), snapshot)
                    }
                    FeedLogger.log("load", query, "ok", posts.size, page.nextCursor)
                    toPagingState(applyInteractions(snapshot, query.ownerId), query)
                },
                { error ->
                    FeedLogger.log("load", query, "error", null, cursor)
                    if (append) current.copy(isLoadingMore = false, loadMoreFailed = true)
                    else current.copy(isLoading = false, isRefreshing = false, errorMessage = error.message ?: "error")
                },
            )
        }
    }

    /** Loads the next page of the current query, unless one is loading, none is left or the last failed. */
    suspend fun loadMore() {
        val (query, requestId) = synchronized(lock) {
            val state = mutableState.value
            val query = state.query ?: return
            if (state.isLoading || state.isLoadingMore || state.isRefreshing || !state.hasMore || state.nextCursor == null || state.loadMoreFailed) return
            query to requestCounter.incrementAndGet()
        }
        loadPage(query, requestId, refresh = false, append = true)
    }

    companion object {
        fun toPagingState(snapshot: FeedSnapshot, query: DiscoveryQuery) = DiscoveryPagingState(
            query = query,
            posts = snapshot.posts,
            nextCursor = snapshot.nextCursor,
            hasMore = snapshot.hasMore,
            isLoaded = true,
        )
    }
}
