/*
 * Drives the Mix Square discovery screen: activate records the owner, session generation, sort and
 * filter, then shows a cached feed snapshot or loads the first page through FeedController, and
 * reloads the tag list when needed. Feed state lives in the controller, and activate and refresh
 * write it under the controller's lock. Playing a card fetches the post and its play access, then
 * starts full playback or a preview. A full play that switches the playback session to the post is
 * committed to PlayReportTracker, which calls back into reportCommittedPlay. currentOwnerId and
 * ownerGeneration are the shared guard that lets late tag and play-count results be dropped.
 */
package com.fenritia.cloudsleep.main.mix

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenritia.cloudsleep.mixsquare.data.FeedCacheProvider
import com.fenritia.cloudsleep.mixsquare.data.FeedSnapshotKey
import com.fenritia.cloudsleep.mixsquare.data.MixSquareRepository
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePlayAccessResponseDto
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePlayRequestDto
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePostDto
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareRecipeItemDto
import com.fenritia.cloudsleep.mixsquare.domain.CurrentOwnerProvider
import com.fenritia.cloudsleep.mixsquare.domain.DiscoveryFilter
import com.fenritia.cloudsleep.mixsquare.domain.DiscoveryPagingState
import com.fenritia.cloudsleep.mixsquare.domain.DiscoveryQuery
import com.fenritia.cloudsleep.mixsquare.domain.FeedController
import com.fenritia.cloudsleep.mixsquare.domain.FeedLogger
import com.fenritia.cloudsleep.mixsquare.domain.FeedSelectionResult
import com.fenritia.cloudsleep.mixsquare.domain.FilterAll
import com.fenritia.cloudsleep.mixsquare.domain.InteractionStore
import com.fenritia.cloudsleep.mixsquare.domain.InteractionStoreHolder
import com.fenritia.cloudsleep.mixsquare.domain.MixSquareCurrentGuard
import com.fenritia.cloudsleep.mixsquare.domain.MixSquarePlayInfo
import com.fenritia.cloudsleep.mixsquare.domain.PlayRequestTracker
import com.fenritia.cloudsleep.mixsquare.domain.ToggleResult
import com.fenritia.cloudsleep.session.SessionManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import playback.MixSquareGuard
import tracking.PlayReportTracker
import java.util.UUID
import device.DeviceIdProvider
import java.util.concurrent.atomic.AtomicLong
import com.fenritia.cloudsleep.mixsquare.domain.MixSquarePlayMode
import com.fenritia.cloudsleep.mixsquare.domain.buildFullPlaybackRequest
import com.fenritia.cloudsleep.mixsquare.preview.MixSquarePreview
import com.fenritia.cloudsleep.mixsquare.preview.buildPreviewRequest
import com.fenritia.cloudsleep.playback.session.MixPlaybackCommandOutcome
import com.fenritia.cloudsleep.playback.session.MixPlaybackCoordinator
import com.fenritia.cloudsleep.playback.session.PlaybackSessionHolder

class MixSquareDiscoveryViewModel : ViewModel() {
    /**
     * Serves the tag list and backs the FeedController; post detail, play access and play reports
     * use the separate repository below.
     */
    private val tagRepository = MixSquareRepository(1)
    private val playRepository = MixSquareRepository(0)
    /**
     * Read once from the holder's current value when the ViewModel is constructed.
     */
    private val interactionStore: InteractionStore = InteractionStoreHolder.store.value
    /**
     * Both providers are checked in reportCommittedPlay alongside this ViewModel's own fields, so
     * a play count is applied only while the app-wide owner and generation still match.
     */
    private val currentOwnerProvider: () -> String = CurrentOwnerProvider::current
    private val currentGenerationProvider: () -> Long = SessionManager::currentGeneration
    private val feedController = FeedController(
        tagRepository,
        FeedCacheProvider.cache,
        interactionStore
    )
    /**
     * Used only by loadTags; each call takes a new id, and a result whose id is no longer the
     * latest is dropped.
     */
    private val requestCounter = AtomicLong(0)
    private var activateJob: Job? = null
    private var loadTagsJob: Job? = null

    var currentOwnerId: String = ""
        private set
    /**
     * Starts at -1, so a first activate with any non-negative generation counts as a change and
     * loads tags.
     */
    var ownerGeneration: Long = -1
        private set
    var sort: DiscoverySort = DiscoverySort.HOT
        private set
    var filter: DiscoveryFilter = FilterAll
        private set
    private val uiState = MutableStateFlow(DiscoveryTagsState())
    /**
     * A commit on this tracker leads to reportCommittedPlay, which sends the play to the server.
     */
    private val playReportTracker = PlayReportTracker { request: MixSquarePlayRequestDto ->
        reportCommittedPlay(request)
    }

    val feedFlow: StateFlow<DiscoveryPagingState> = feedController.state
    val stateFlow: StateFlow<DiscoveryTagsState> = uiState.asStateFlow()
    val interactionFlow = interactionStore.interactions

    /**
     * Fields are set synchronously before any coroutine starts, so a loadTags call from this
     * method sees the new owner and generation. Example: the same owner and generation with only
     * the sort changed re-selects the feed but skips the tag reload unless the tag list is empty.
     */
    fun activate(
        ownerId: String,
        ownerGeneration: Long,
        sort: DiscoverySort,
        filter: DiscoveryFilter
    ) {
        val previousOwner = currentOwnerId
        val previousGeneration = this.ownerGeneration
        val ownerOrGenerationChanged =
            previousOwner != ownerId || previousGeneration != ownerGeneration
        // Reported plays only count for the owner and generation they were recorded under.
        if (playReportTracker.ownerId != ownerId || playReportTracker.generation != ownerGeneration) {
            playReportTracker.ownerId = ownerId
            playReportTracker.generation = ownerGeneration
            // Discards recorded plays from the previous owner or generation.
            playReportTracker.entries.clear()
        }
        currentOwnerId = ownerId
        this.ownerGeneration = ownerGeneration
        this.sort = sort
        this.filter = filter
        // Only the latest activation may go on to select or load a feed.
        activateJob?.cancel()
        activateJob = viewModelScope.launch {
            val cacheScope = feedController.cacheScope
            val query = DiscoveryQuery(ownerId, ownerGeneration, sort, filter, cacheScope)
            // The id comes from the controller's counter, which refresh also draws from, and is
            // handed to loadPage on a cache miss.
            val requestId = feedController.requestCounter.incrementAndGet()
            val feedCache = feedController.feedCache
            val cacheKey = FeedSnapshotKey(ownerId, sort.wireValue, filter.wireKey(), cacheScope)
            val cached = synchronized(feedCache) {
                feedCache.entries[cacheKey]?.copySnapshot()
            }
            // Taken under the same lock that refresh holds while it checks isRefreshing and
            // isLoading, so the two never interleave their state writes. On a hit, the cached
            // posts are synced into the interaction store before interactions are applied. On a
            // miss, an empty state with hasMore false is shown until loadPage fills it.
            synchronized(feedController.lock) {
                feedController.mutableState.value = if (cached != null) {
                    feedController.interactionStore.syncPosts(ownerId, false, cached.posts)
                    FeedController.toPagingState(feedController.applyInteractions(cached, ownerId), query)
                } else {
                    DiscoveryPagingState(query = query, hasMore = false)
                }
            }
            if (cached != null) {
                FeedSelectionResult.CACHED.also {
                    FeedLogger.log(
                        "select",
                        query,
                        "cache_hit",
                        cached.posts.size,
                        cached.cursor
                    )
                }
            } else {
                FeedLogger.log("select", query, "cache_miss", null, null)
                // Passes false where refresh passes true.
                feedController.loadPage(query, requestId, false)
            }
        }
        if (ownerOrGenerationChanged || uiState.value.tags.isEmpty()) loadTags()
    }

    /**
     * Registers the request with PlayRequestTracker under the guard's generation, fetches the post
     * and then its play access, and builds the play info with the current owner applied. Any
     * exception, including a failed staleness check, becomes a failure result and abandons the
     * tracked request.
     */
    suspend fun loadCurrentPlayback(
        postId: String
    ): Result<Triple<MixSquarePostDto, Long, MixSquarePlayInfo>> {
        val generation = MixSquareCurrentGuard.generation.get()
        PlayRequestTracker.start(generation, postId)
        val result = runCatching {
            val detail: MixSquarePostDto = playRepository.api.getPost(postId)
            val accessDto: MixSquarePlayAccessResponseDto = playRepository.api.getPlayAccess(postId)
            val recipeItems: List<MixSquareRecipeItemDto> = detail.recipe
            val access = MixSquarePlayInfo.fromAccess(accessDto, recipeItems)
            val play = MixSquareGuard.applyOwner(detail, currentOwnerId, access)
            // check throws inside runCatching, so a stale response becomes a failure and reaches
            // the abandon call below.
            check(PlayRequestTracker.isCurrent(postId, generation, play)) { "stale play-access response" }
            Triple(detail, generation, play)
        }
        result.onFailure { PlayRequestTracker.abandon(generation, postId) }
        return result
    }

    /**
     * The guard checks this call's id, owner and generation after the network call returns, so
     * only the newest request for the current owner can write the tag state.
     */
    fun loadTags() {
        val requestId = requestCounter.incrementAndGet()
        val owner = currentOwnerId
        val generation = ownerGeneration
        loadTagsJob?.cancel()
        uiState.value =
            uiState.value.copy(isLoading = true, hasError = false)
        loadTagsJob = viewModelScope.launch {
            val result = runCatching { tagRepository.api.getTags() }
            // Drop results that belong to an older request, owner or generation.
            if (requestId != requestCounter.get() ||
                owner != currentOwnerId ||
                generation != ownerGeneration
            ) return@launch
            // Success keeps tags with a positive id and a non-blank name, first occurrence per id.
            // Example: (3,"Rain"), (3,"Storm"), (0,"Wind"), (5," ") leaves only (3,"Rain").
            // Failure keeps the tags already shown and sets hasError.
            uiState.value = result.fold(
                onSuccess = { tags ->
                    DiscoveryTagsState(
                        tags = tags
                            .filter { it.tagId > 0 && it.name.isNotBlank() }
                            .distinctBy { it.tagId }
                    )
                },
                onFailure = {
                    uiState.value.copy(isLoading = false, hasError = true)
                }
            )
        }
    }

    /**
     * Does nothing when no query has been selected yet or a load or refresh is already running.
     * Otherwise it claims a new request id and marks the state as refreshing while still under the
     * lock, then calls loadPage outside the lock.
     */
    fun refresh() {
        viewModelScope.launch {
            val request = synchronized(feedController.lock) {
                val state = feedController.mutableState.value
                val query = state.query
                when {
                    query == null -> FeedSelectionResult.STALE
                    state.isRefreshing || state.isLoading -> FeedSelectionResult.STALE
                    else -> {
                        val requestId = feedController.requestCounter.incrementAndGet()
                        feedController.mutableState.value = state.copy(
                            isRefreshing = true,
                            isLoadingMore = false,
                            errorMessage = null,
                            loadMoreFailed = false
                        )
                        query to requestId
                    }
                }
            }
            // The when yields a (query, id) pair only in the branch that started a refresh.
            if (request !is Pair<*, *>) return@launch
            feedController.loadPage(request.first as DiscoveryQuery, request.second as Long, true)
        }
    }

    /** A reload of the shown feed from the server (after a publish). */
    fun refreshAuthoritative() = refresh()

    /**
     * Plays a card as its access allows: the whole mix on the playback service (a play that switches
     * the service to this post is reported once), or the preview for its length.
     */
    suspend fun playCard(postId: String) {
        // Any failure, including a stale access response, ends the call without playing.
        val (post, _, play) = loadCurrentPlayback(postId).getOrElse { return }
        val now = System.currentTimeMillis()
        when (play.mode) {
            MixSquarePlayMode.FULL -> {
                MixSquarePreview.controller.stop()
                val request = runCatching { buildFullPlaybackRequest(post, now) }.getOrElse { return }
                val coordinator = MixPlaybackCoordinator.current ?: return
                // The play is reported only if the coordinator started it, the session was on a
                // different mix before, and the session now holds this mix. Replaying the mix that
                // is already current reports nothing.
                val before = PlaybackSessionHolder.snapshot().current?.identity
                val outcome = coordinator.play(request)
                if (outcome == MixPlaybackCommandOutcome.STARTED && before != request.identity &&
                    PlaybackSessionHolder.snapshot().current?.identity == request.identity
                ) {
                    // Each committed play gets a new random UUID.
                    playReportTracker.commit(MixSquarePlayRequestDto(post.postId, UUID.randomUUID().toString(), now, DeviceIdProvider.getDeviceId()))
                }
            }
            MixSquarePlayMode.PREVIEW -> {
                // The preview runs for the duration given by the play access.
                val request = runCatching { buildPreviewRequest(post, now, play.previewDurationMs) }.getOrElse { return }
                MixSquarePreview.controller.play(request)
            }
            MixSquarePlayMode.BLOCKED -> Unit
        }
    }

    fun loadMore() {
        viewModelScope.launch {
            feedController.loadMore()
        }
    }

    /**
     * Uses the owner current when the coroutine runs and passes the store's result to the
     * callback.
     */
    fun toggleLike(postId: String, onResult: (ToggleResult) -> Unit) {
        viewModelScope.launch {
            onResult(interactionStore.toggleLike(currentOwnerId, postId))
        }
    }

    fun toggleFavorite(postId: String, onResult: (ToggleResult) -> Unit) {
        viewModelScope.launch {
            onResult(interactionStore.toggleFavorite(currentOwnerId, postId))
        }
    }

    /**
     * Owner and generation are captured before the network call. A failed report is dropped, and
     * the returned count is applied only if neither the ViewModel nor the app-wide providers have
     * moved on and the response names no post or the same post.
     */
    private fun reportCommittedPlay(request: MixSquarePlayRequestDto) {
        val reportOwner = currentOwnerId
        val reportGeneration = ownerGeneration
        viewModelScope.launch {
            val response = runCatching { playRepository.api.reportPlay(request) }.getOrNull()
            // Only apply the play count while the same owner and session generation are still active.
            if (response != null &&
                reportOwner == currentOwnerId &&
                reportGeneration == ownerGeneration &&
                reportOwner == currentOwnerProvider() &&
                reportGeneration == currentGenerationProvider() &&
                (response.postId.isBlank() || response.postId == request.postId)
            ) {
                interactionStore.updatePlayCount(response.playCount, reportOwner, request.postId)
            }
        }
    }
}
