package com.fenritia.cloudsleep.main.mix

class FavoriteClickRef(private val h: DiscoveryFeedClickHandler) : (String) -> Unit {
        /**
         * Shares the toggle path with the like click; collected is true here.
         */
        override fun invoke(postId: String) = DiscoveryFragment.toggleReaction(h.fragment, postId, collected = true)
    }
