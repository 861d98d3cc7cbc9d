package com.fenritia.cloudsleep.mixsquare.domain

import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePostDto

/** The posts of one feed as loaded so far, and where the next page starts. */
data class FeedSnapshot(
    val posts: List<MixSquarePostDto>,
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
) {
    val cursor: String? get() = nextCursor

    fun copySnapshot(): FeedSnapshot = copy(posts = posts.toList())
}
