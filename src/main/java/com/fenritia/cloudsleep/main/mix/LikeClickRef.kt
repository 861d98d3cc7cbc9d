/*
 * Turns a tapped post id into a like reaction toggle, with collected set to false.
 */
package com.fenritia.cloudsleep.main.mix

class LikeClickRef(private val handler: DiscoveryFeedClickHandler) : (String) -> Unit {
        override fun invoke(postId: String) = DiscoveryFragment.toggleReaction(handler.fragment, postId, collected = false)
    }
