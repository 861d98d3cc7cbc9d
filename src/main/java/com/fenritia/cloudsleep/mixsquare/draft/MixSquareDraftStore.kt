package com.fenritia.cloudsleep.mixsquare.draft

import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishForm
import java.io.Serializable

/** What the publish screen saves: the form, under the draft id it was opened with. */
data class MixSquareDraftSaveRequest(val form: MixSquarePublishForm, val draftId: String) : Serializable

/** The local drafts of the mix square, each kept under its owner scope ([MixSquareUserScope]). */
interface MixSquareDraftStore {
    suspend fun save(request: MixSquareDraftSaveRequest, owner: String): MixSquareLocalDraft

    suspend fun findByKey(identityKey: String, owner: String): MixSquareLocalDraft?

    suspend fun findDraft(draftId: String, owner: String): MixSquareLocalDraft?

    suspend fun loadDrafts(owner: String): List<MixSquareLocalDraft>

    suspend fun deleteDraft(draftId: String, owner: String): Boolean
}

/** The owner scope of drafts: "user:<id>" when signed in, else "guest" (as the publish screen saves them). */
object MixSquareUserScope {
    fun current(): String {
        val userId = com.fenritia.cloudsleep.utils.UserSession.currentUserId().trim()
        return if (com.fenritia.cloudsleep.utils.UserSession.isLoggedIn() && userId.isNotBlank()) "user:$userId" else "guest"
    }
}
