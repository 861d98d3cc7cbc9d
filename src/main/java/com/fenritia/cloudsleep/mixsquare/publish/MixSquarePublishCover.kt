/*
 * Represents a published mix's cover as a closed, serializable set of cases that all expose a
 * display URI and MIME type, so callers can render any case the same way.
 */
package com.fenritia.cloudsleep.mixsquare.publish

import java.io.Serializable

sealed interface MixSquarePublishCover : Serializable {
    val displayUri: String
    val mimeType: String

    data object None : MixSquarePublishCover {
        override val displayUri: String = ""
        override val mimeType: String = ""
    }

    data class Existing(
        override val displayUri: String,
        override val mimeType: String,
    ) : MixSquarePublishCover

    /**
     * Besides the URI, this case carries the numeric id of the chosen default cover.
     */
    data class Default(
        val defaultCoverId: Int,
        override val displayUri: String,
        override val mimeType: String,
    ) : MixSquarePublishCover

    data class Custom(
        override val displayUri: String,
        override val mimeType: String,
        val sizeBytes: Long,
    ) : MixSquarePublishCover
}
