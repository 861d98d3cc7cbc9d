/*
 * Backs the detail screen for one post. load shows a cached post when there is one and fetches the
 * detail over the network when no cached copy exists, its recipe is empty, or a refresh is forced.
 * Each load bumps a request counter and records the owner and session generation. Load and
 * play-report responses are dropped unless all three still match, so a late reply cannot overwrite
 * a newer screen or another viewer's state. Play-count results go into the interaction store, then
 * into uiState and the feed cache snapshots.
 */
package com.fenritia.cloudsleep.mixsquare.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenritia.cloudsleep.mixsquare.data.MixSquareFeedCache as FeedCache
import com.fenritia.cloudsleep.mixsquare.data.FeedCacheProvider
import com.fenritia.cloudsleep.mixsquare.data.MixSquarePostRepository
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePlayRequestDto
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareReportRequestDto
import com.fenritia.cloudsleep.mixsquare.domain.CurrentOwnerProvider
import com.fenritia.cloudsleep.mixsquare.domain.MixSquareInteractionKey as InteractionKey
import com.fenritia.cloudsleep.mixsquare.domain.InteractionStore
import com.fenritia.cloudsleep.mixsquare.domain.InteractionStoreHolder
import com.fenritia.cloudsleep.mixsquare.domain.MixSquareCurrentGuard
import com.fenritia.cloudsleep.mixsquare.domain.MixSquarePlayInfo
import com.fenritia.cloudsleep.mixsquare.domain.PlayRequestTracker
import com.fenritia.cloudsleep.session.SessionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import com.fenritia.cloudsleep.mixsquare.domain.toPlayInfo
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class MixSquareDetailViewModel : ViewModel() {
    private val repository = MixSquarePostRepository()
    private val feedCache: FeedCache = FeedCacheProvider.cache
    private val currentOwnerIdProvider: () -> String = { CurrentOwnerProvider.current() }
    private val currentGenerationProvider: () -> Long = { SessionManager.currentGeneration() }
    private val interactionStore: InteractionStore = InteractionStoreHolder.instance
    /**
     * Each load and onCleared increment this counter. A response stays current only while the
     * counter equals the value taken when its request began.
     */
    private val requestCounter = AtomicLong(0L)
    /**
     * Lets only one report call run at a time. It is cleared when the call finishes and in
     * onCleared.
     */
    private val reportInFlight = AtomicBoolean(false)
    private val _uiState = MutableStateFlow(DetailUiState())
    val uiState: StateFlow<DetailUiState> = _uiState.asStateFlow()
    val interactions = interactionStore.interactions
    val playRequestState = PlayRequestTracker.state
    val contentState get() = interactions
    val actionState get() = playRequestState
    /**
     * Set at construction and refreshed on each load. Toggles, accessDecision and the short
     * reportCommittedPlay all use this stored value, not a fresh provider read.
     */
    private var currentOwnerId = currentOwnerIdProvider()
    val ownerKey: String get() = currentOwnerId
    val isSubmittingReport: AtomicBoolean get() = reportInFlight
    private var currentGeneration = currentGenerationProvider()

    fun load(postId: String, forceRefresh: Boolean) {
        val normalizedPostId = postId.trim()
        // The counter is incremented before the blank check, so even a blank id makes any earlier
        // pending fetch stale.
        val request = requestCounter.incrementAndGet()
        currentOwnerId = currentOwnerIdProvider()
        currentGeneration = currentGenerationProvider()
        if (normalizedPostId.isBlank()) {
            _uiState.value = DetailUiState(postId = normalizedPostId, isError = true)
            return
        }
        val cached = if (forceRefresh) null else feedCache.peekDetail(currentOwnerId, normalizedPostId)
        // Puts the cached post into the interaction store for this owner before any network reply
        // arrives.
        if (cached != null) interactionStore.mergePosts(currentOwnerId, false, listOf(cached))
        // Example: forceRefresh is false and the cached post has an empty recipe. The cached post
        // is shown with isLoading and fromCache both true, then replaced when the fetch succeeds.
        val needsRefresh = forceRefresh || cached == null || cached.recipe.isEmpty()
        _uiState.value = DetailUiState(
            postId = normalizedPostId,
            post = cached,
            isLoading = needsRefresh,
            fromCache = cached != null,
        )
        if (!needsRefresh) return
        // The owner and generation are copied here so the launched block compares against the
        // values at request time, not ones a later load may have set.
        val requestOwner = currentOwnerId
        val requestOwnerGeneration = currentGeneration
        viewModelScope.launch {
            val result = runCatching {
                val dto = repository.api.fetchDetail(normalizedPostId)
                // A reply for a different post becomes a failure, so its data is never shown under
                // this id.
                if (dto.postId != normalizedPostId) throw IllegalStateException("detail response postId mismatch")
                dto
            }
            if (!isCurrentRequest(request, requestOwner, requestOwnerGeneration)) return@launch
            // On failure the previous state is kept, including any cached post, with isLoading
            // cleared and isError set.
            _uiState.value = if (result.isSuccess) DetailUiState(
                postId = normalizedPostId,
                post = result.getOrThrow().also { interactionStore.mergeDetail(requestOwner, it) },
            ) else _uiState.value.copy(isLoading = false, isError = true)
        }
    }

    /**
     * Registers the play with PlayRequestTracker under the guard's current generation. It reuses
     * the loaded post when the id matches and fetches it otherwise, then asks for play access and
     * builds play info from the post's recipe. Any failure, including the stale check, cancels the
     * tracker entry. On success the caller gets the generation paired with the play info.
     */
    suspend fun accessDecision(postId: String): Result<Pair<Long, MixSquarePlayInfo>> {
        val requestGeneration = MixSquareCurrentGuard.generation.get()
        PlayRequestTracker.begin(requestGeneration, postId)
        return runCatching {
            val detail = _uiState.value.post?.takeIf { it.postId == postId }
                ?: repository.api.fetchDetail(postId).also { check(it.postId == postId) { "detail response postId mismatch" } }
            val dto = repository.api.accessPlay(postId)
            val access = MixSquarePlayInfo.fromPlayAccess(dto, detail.recipe)
            val playInfo = detail.toPlayInfo(currentOwnerId, access)
            check(PlayRequestTracker.isCurrent(postId, requestGeneration, playInfo)) { "stale play-access response" }
            requestGeneration to playInfo
        }.onFailure { PlayRequestTracker.cancel(requestGeneration, postId) }
    }

    /** A play that began on this screen's current post, for its viewer and session. */
    fun reportCommittedPlay(request: MixSquarePlayRequestDto) =
        reportCommittedPlay(requestCounter.get(), currentOwnerId, currentGeneration, request)

    /**
     * Takes a request number, owner and generation supplied by the caller, so the currency check
     * is tied to the moment the play began rather than to when the report returns.
     */
    fun reportCommittedPlay(
        reportRequest: Long,
        reportOwner: String,
        reportGeneration: Long,
        request: MixSquarePlayRequestDto,
    ) {
        viewModelScope.launch {
            // A failed network call drops the update without any state change.
            val response = runCatching { repository.api.reportPlay(request) }.getOrNull() ?: return@launch
            // A blank postId in the response is accepted. Only a non-blank id that differs is
            // rejected.
            if (!isCurrentRequest(reportRequest, reportOwner, reportGeneration) ||
                response.postId.isNotBlank() && response.postId != request.postId
            ) return@launch
            val current = _uiState.value
            if (current.postId != request.postId || current.post == null) return@launch
            interactionStore.applyPlayCount(response.playCount, reportOwner, request.postId)
            // After applyPlayCount, the store's entry is read under its lock. If there is no
            // entry, the response count is used, clamped at zero.
            val authoritativeCount = synchronized(interactionStore.lock) {
                interactionStore.entries[InteractionKey(reportOwner, request.postId)]?.state
            }?.playCount ?: response.playCount.coerceAtLeast(0L)
            _uiState.value = current.copy(
                post = current.post.copy(playCount = authoritativeCount),
            )
            syncFeedCachePlayCount(reportOwner, request.postId, authoritativeCount)
        }
    }

    private fun syncFeedCachePlayCount(ownerId: String, postId: String, playCount: Long) {
        // The scan and rewrite happen under the cache's monitor. Only snapshots that belong to
        // this owner and contain the post are replaced, with every other post copied unchanged.
        synchronized(feedCache) {
            if (ownerId.isBlank() || postId.isBlank()) return
            val safeCount = playCount.coerceAtLeast(0L)
            feedCache.snapshots.keys
                .filter { it.ownerId == ownerId && feedCache.snapshots[it]?.posts?.any { post -> post.postId == postId } == true }
                .forEach { key ->
                    val snapshot = feedCache.snapshots[key] ?: return@forEach
                    feedCache.snapshots[key] = snapshot.copy(
                        posts = snapshot.posts.map { if (it.postId == postId) it.copy(playCount = safeCount) else it },
                    )
                }
        }
    }

    fun report(postId: String, reason: String, result: (Boolean) -> Unit) {
        // A second call while one is pending returns at once and never calls result.
        if (!reportInFlight.compareAndSet(false, true)) return
        val trimmedDescription = reason.trim()
        viewModelScope.launch {
            val success = runCatching {
                    // The category is fixed. The user's text is sent trimmed as the description.
                    repository.api.report(MixSquareReportRequestDto(postId, "INAPPROPRIATE", trimmedDescription))
                }.isSuccess
            // The flag is cleared before result runs, so the callback can start another report.
            reportInFlight.set(false)
            result(success)
        }
    }

    /**
     * Passes the enum returned by the store to result. No currency check is applied, unlike load.
     */
    fun toggleLike(postId: String, result: (Enum<*>) -> Unit) {
        viewModelScope.launch {
            result(interactionStore.toggleLike(currentOwnerId, postId))
        }
    }

    fun toggleFavorite(postId: String, result: (Enum<*>) -> Unit) {
        viewModelScope.launch {
            result(interactionStore.toggleFavorite(currentOwnerId, postId))
        }
    }

    // A response still applies only if no newer load started and the owner and session are unchanged.
    private fun isCurrentRequest(request: Long, ownerId: String, generation: Long): Boolean =
        requestCounter.get() == request && currentOwnerId == ownerId && currentGeneration == generation &&
            currentOwnerIdProvider() == ownerId && currentGenerationProvider() == generation

    /**
     * Incrementing the counter makes any load or play report still in flight fail
     * isCurrentRequest.
     */
    override fun onCleared() {
        requestCounter.incrementAndGet()
        reportInFlight.set(false)
        super.onCleared()
    }
}
