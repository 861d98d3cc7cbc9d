/*
 * Builds the "mine" screen's state store on top of the local draft database and exposes its state
 * flow. The initial scope key is "user:" plus the user id when logged in with a non-blank id, and
 * otherwise "guest:" plus the guest id. The store checks staleness by comparing session ids with
 * SessionManager. applySavedDraft merges one newly saved draft into the current list. onCleared
 * advances the store's load generation.
 */
package com.fenritia.cloudsleep.mixsquare.ui.mine

import com.fenritia.cloudsleep.utils.UserSession as CurrentUserIdProvider
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.fenritia.cloudsleep.database.CloudSleepDatabase
import com.fenritia.cloudsleep.mixsquare.draft.MixSquareLocalDraft
import com.fenritia.cloudsleep.mixsquare.draft.MixSquareDraftRepository
import com.fenritia.cloudsleep.mixsquare.draft.DraftCoverStore
import com.fenritia.cloudsleep.mixsquare.draft.MixSquareUserScope
import com.fenritia.cloudsleep.mixsquare.mine.DraftStoreAdapter
import com.fenritia.cloudsleep.mixsquare.mine.MixSquareMineStore
import com.fenritia.cloudsleep.mixsquare.mine.MixSquareMineState
import com.fenritia.cloudsleep.session.SessionManager
import com.fenritia.cloudsleep.utils.UserSession
import identity.GuestIdProvider
import kotlinx.coroutines.flow.StateFlow
import app.database.DatabaseManager as DatabaseProvider

class MixSquareMineViewModel(application: Application) : AndroidViewModel(application) {

    private val draftRepository: MixSquareDraftRepository
    /**
     * Internal so that same-module code can reach the store directly.
     */
    internal val mineStore: MixSquareMineStore

    /**
     * This is the store's own state flow, assigned in init rather than copied.
     */
    val uiState: StateFlow<MixSquareMineState>

    init {
        val initialUserId = CurrentUserIdProvider.currentUserId()
        val initialScopeKey = if (UserSession.isLoggedIn() && initialUserId.isNotBlank()) {
            "user:$initialUserId"
        } else {
            "guest:${GuestIdProvider.guestId()}"
        }
        val context = application.applicationContext
        val database: CloudSleepDatabase = DatabaseProvider.obtain(
            CloudSleepDatabase::class,
            CloudSleepDatabase.ALL_MIGRATIONS,
            context,
            10,
        )
        draftRepository = MixSquareDraftRepository(
            dao = database.mixSquareDraftDao(),
            coverStore = DraftCoverStore(application),
        )
        mineStore = MixSquareMineStore(
            draftStore = DraftStoreAdapter(draftRepository),
            initialScopeKey = initialScopeKey,
            lastSeenAt = SessionManager.sessionId.get(),
            scopeKeyProvider = MixSquareUserScope::current,
            isSessionCurrent = { _, sessionId -> sessionId == SessionManager.sessionId.get() },
        )
        uiState = mineStore.state
    }

    internal suspend fun applySavedDraft(draftId: String?) {
        // A null id means nothing was saved, so the list is left unchanged.
        draftId ?: return
        val userId = CurrentUserIdProvider.currentUserId()
        val scopeKey = if (UserSession.isLoggedIn() && userId.isNotBlank()) {
            "user:$userId"
        } else {
            "guest"
        }
        val draft: MixSquareLocalDraft = draftRepository.findDraft(draftId, scopeKey) ?: return
        val current = mineStore.mutableState.value
        // The draft is dropped if the session changed or if the draft belongs to a scope other
        // than the current one. This keeps a draft from another account or session off the list.
        if (!mineStore.isSessionCurrent(
                current.scopeKey,
                current.sessionId,
            ) ||
            draft.scopeId != mineStore.scopeKeyProvider()
        ) {
            return
        }
        // The saved draft replaces any entry with the same draftId or identityKey, and the list is
        // then re-sorted newest first. For example, [B(t=9), A(t=5)] with A saved at t=12 becomes
        // [A(t=12), B(t=9)].
        mineStore.mutableState.value = current.copy(
            drafts = (
                listOf(draft) + current.drafts.filterNot {
                    it.draftId == draft.draftId ||
                        it.identityKey == draft.identityKey
                }
                ).sortedByDescending { it.updatedAt },
        )
    }

    override fun onCleared() {
        // The generation is advanced before the ViewModel is torn down.
        mineStore.loadGeneration.incrementAndGet()
        super.onCleared()
    }
}
