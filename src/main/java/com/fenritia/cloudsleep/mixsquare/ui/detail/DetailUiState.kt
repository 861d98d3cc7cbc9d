package com.fenritia.cloudsleep.mixsquare.ui.detail

import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePostDto

/** The detail screen's post: loading, shown (from the feed's cache or the server) or failed. */
data class DetailUiState(
    val postId: String = "",
    val post: MixSquarePostDto? = null,
    val isLoading: Boolean = false,
    val isError: Boolean = false,
    val fromCache: Boolean = false,
)
