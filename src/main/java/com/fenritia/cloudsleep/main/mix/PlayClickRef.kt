/*
 * Starts card playback on the handler's fragment for the tapped post's id.
 */
package com.fenritia.cloudsleep.main.mix

import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePostDto

class PlayClickRef(private val handler: DiscoveryFeedClickHandler) : (MixSquarePostDto) -> Unit {
        override fun invoke(post: MixSquarePostDto) = handler.fragment.startCardPlayback(post.postId)
    }
