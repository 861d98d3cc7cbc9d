/*
 * Turns a tapped post id into a collected (favorite) reaction toggle on the handler's fragment.
 */
package com.fenritia.cloudsleep.main.mix

class FavoriteClickRef(private val handler: DiscoveryFeedClickHandler) : (String) -> Unit {
        override fun invoke(postId: String) = DiscoveryFragment.toggleReaction(handler.fragment, postId, collected = true)
    }
