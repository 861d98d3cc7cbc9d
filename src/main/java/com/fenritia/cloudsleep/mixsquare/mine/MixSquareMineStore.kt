package com.fenritia.cloudsleep.mixsquare.mine

import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareMineResponseDto
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePostDto
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePublicQuotaDto
import com.fenritia.cloudsleep.mixsquare.draft.MixSquareLocalDraft
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** What the user may do to one of their posts. */
enum class MixSquareMineAction { DELETE, UNPUBLISH, REPUBLISH }

/**
 * The mine screen's state: the owner scope and session it was loaded for, the drafts and posts
 * ([items] the rows: drafts first), the pages loaded, and the action under way ([actionType] empty
 * when none) on [selectedPostId].
 */
data class MixSquareMineState(
    val scopeKey: String,
    val sessionId: String,
    val actionType: String = "",
    val selectedPostId: String = "",
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val drafts: List<MixSquareLocalDraft> = emptyList(),
    val posts: List<MixSquarePostDto> = emptyList(),
    val page: Int = 0,
    val hasMore: Boolean = false,
    val total: Int = 0,
    val publicQuota: MixSquarePublicQuotaDto? = null,
    val errorMessage: String? = null,
) {
    val items: List<MixSquareListItem>
        get() = drafts.map(::MixSquareDraftItem) + posts.map(::MixSquarePostItem)
}

/**
 * The user's drafts (local) and posts (the server's, [pageSize] a page): the first page with the
 * drafts, further pages, deleting a draft and a post's actions. A load or action started for an
 * older [loadGeneration], scope or session leaves the state alone.
 */
class MixSquareMineStore(
    draftStore: DraftStoreAdapter,
    initialScopeKey: String,
    lastSeenAt: String,
    val scopeKeyProvider: () -> String,
    val isSessionCurrent: (String, String) -> Boolean,
) {
    val adapter = draftStore
    val pageSize = 50
    val loadGeneration = AtomicLong(0L)

    /** The scope a draft is deleted under (drafts are kept by scope, "user:<id>" or "guest"). */
    val userIdProvider: () -> String = scopeKeyProvider
    val mutableState = MutableStateFlow(MixSquareMineState(initialScopeKey, lastSeenAt))
    val state: StateFlow<MixSquareMineState> = mutableState.asStateFlow()

    /** Loads the drafts and the first page again; false when it failed or a newer load took over. */
    suspend fun refresh(forceRefresh: Boolean): Boolean {
        val before = mutableState.value
        if (!forceRefresh && (before.loading || before.actionType.isNotEmpty())) return false
        val generation = loadGeneration.incrementAndGet()
        val scope = scopeKeyProvider()
        mutableState.update { it.copy(scopeKey = scope, loading = true, loadingMore = false, errorMessage = null) }
        var drafts = before.drafts.takeIf { before.scopeKey == scope }.orEmpty()
        val result = runCatching { loadFirstPageResponse(scope) { drafts = it } }
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        if (generation != loadGeneration.get() || !isSessionCurrent(scope, before.sessionId)) return false
        mutableState.update { state ->
            result.fold(
                { page -> state.withPage(page, drafts, emptyList()) },
                { error -> state.copy(loading = false, drafts = drafts, errorMessage = error.message ?: "load failed") },
            )
        }
        return result.isSuccess
    }

    /** Loads the next page of posts, when there is one and nothing else loads. */
    suspend fun loadMore() {
        val before = mutableState.value
        if (before.loading || before.loadingMore || !before.hasMore || before.page < 1) return
        val generation = loadGeneration.get()
        mutableState.update { it.copy(loadingMore = true) }
        val result = runCatching { fetchAppendPage(before) }
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        if (generation != loadGeneration.get()) return
        mutableState.update { state ->
            result.fold(
                { page -> state.withPage(page, state.drafts, state.posts) },
                { error -> state.copy(loadingMore = false, errorMessage = error.message ?: "load failed") },
            )
        }
    }

    suspend fun deleteDraft(draftId: String): Boolean = manage("DELETE_DRAFT", "") { deleteDraftOperation(draftId) }

    /** Deletes, unpublishes or republishes [postId] on the server and shows the server's answer. */
    suspend fun performAction(postId: String, action: MixSquareMineAction): Boolean = manage(action.name, postId) {
        val remote = adapter.remoteApi
        when (action) {
            MixSquareMineAction.DELETE -> {
                remote.deletePost(postId)
                val transform: (MixSquareMineState) -> MixSquareMineState = { state ->
                    state.copy(posts = state.posts.filterNot { it.postId == postId }, total = (state.total - 1).coerceAtLeast(0))
                }
                transform
            }
            MixSquareMineAction.UNPUBLISH, MixSquareMineAction.REPUBLISH -> {
                val updated = if (action == MixSquareMineAction.REPUBLISH) remote.republish(postId) else remote.unpublish(postId)
                val transform: (MixSquareMineState) -> MixSquareMineState = { state ->
                    state.copy(posts = state.posts.map { if (it.postId == postId) updated else it })
                }
                transform
            }
        }
    }

    /** Runs one action at a time; its state change applies while the load it acted on is current. */
    private suspend fun manage(
        actionType: String,
        postId: String,
        operation: suspend () -> (MixSquareMineState) -> MixSquareMineState,
    ): Boolean {
        if (mutableState.value.actionType.isNotEmpty()) return false
        val generation = loadGeneration.get()
        mutableState.update { it.copy(actionType = actionType, selectedPostId = postId, errorMessage = null) }
        val result = runCatching { MixSquareMineStoreManageTransformLambda(operation)() }
        result.exceptionOrNull()?.let { if (it is CancellationException) { clearAction(); throw it } }
        mutableState.update { state ->
            val changed = result.getOrNull()?.takeIf { generation == loadGeneration.get() }?.invoke(state)
                ?: state.copy(errorMessage = result.exceptionOrNull()?.message)
            changed.copy(actionType = "", selectedPostId = "")
        }
        return result.isSuccess
    }

    private fun clearAction() = mutableState.update { it.copy(actionType = "", selectedPostId = "") }

    private fun MixSquareMineState.withPage(
        response: MixSquareMineResponseDto,
        drafts: List<MixSquareLocalDraft>,
        loaded: List<MixSquarePostDto>,
    ): MixSquareMineState {
        val known = loaded.map { it.postId }.toSet()
        return copy(
            loading = false,
            loadingMore = false,
            drafts = drafts,
            posts = loaded + response.list.filterNot { it.postId in known },
            page = response.page,
            hasMore = response.hasMore,
            total = response.total,
            publicQuota = response.publicQuota ?: publicQuota,
            errorMessage = null,
        )
    }
}
