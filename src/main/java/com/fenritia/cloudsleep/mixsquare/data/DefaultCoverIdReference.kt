/*
 * Exposes MixSquareDefaultCoverDto's defaultCoverId as a one-argument Kotlin property reference;
 * get casts its receiver, so a null or differently typed receiver throws.
 */
package com.fenritia.cloudsleep.mixsquare.data

import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareDefaultCoverDto

/** defaultCoverId 접근자. */
internal object DefaultCoverIdReference :
    kotlin.jvm.internal.PropertyReference1Impl(
        MixSquareDefaultCoverDto::class.java,
        "defaultCoverId",
        "getDefaultCoverId()I",
        0
    ) {
    override fun get(receiver: Any?): Any? {
        return (receiver as MixSquareDefaultCoverDto).defaultCoverId
    }
}
