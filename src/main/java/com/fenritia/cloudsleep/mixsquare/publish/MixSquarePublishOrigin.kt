/*
 * Identifies whether publishing makes a new post, edits a post or publishes from a collection, and
 * gives each case a string identityKey.
 */
package com.fenritia.cloudsleep.mixsquare.publish

import java.io.Serializable

sealed interface MixSquarePublishOrigin : Serializable {
    val identityKey: String

    data object New : MixSquarePublishOrigin {
        override val identityKey: String = "new"
    }

    data class Edit(
        val postId: String,
        val sourceMixId: String? = null,
    ) : MixSquarePublishOrigin {
        override val identityKey: String = "post:$postId"
    }

    data class Collection(
        val collectionId: String,
        val sourceMixId: String? = null,
    ) : MixSquarePublishOrigin {
        /**
         * The prefixes keep a post and a collection that share an id from sharing a key.
         */
        override val identityKey: String = "collection:$collectionId"
    }
}
