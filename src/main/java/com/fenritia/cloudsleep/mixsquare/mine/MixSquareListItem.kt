package com.fenritia.cloudsleep.mixsquare.mine

import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePostDto
import com.fenritia.cloudsleep.mixsquare.draft.MixSquareLocalDraft

/** One row of the mine screen: a local draft or one of the user's posts. */
sealed interface MixSquareListItem {
    /** Stable across reloads; the adapter's busy marks and diffing use it. */
    val identityKey: String
}

data class MixSquareDraftItem(val draft: MixSquareLocalDraft) : MixSquareListItem {
    override val identityKey: String get() = "draft:${draft.draftId}"
}

data class MixSquarePostItem(val post: MixSquarePostDto) : MixSquareListItem {
    override val identityKey: String get() = "post:${post.postId}"
}
