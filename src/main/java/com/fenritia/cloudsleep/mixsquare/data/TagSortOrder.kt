/*
 * Exposes MixSquareTagDto's sortOrder as a one-argument Kotlin property reference; get casts its
 * receiver, so a null or other receiver throws.
 */
package com.fenritia.cloudsleep.mixsquare.data

import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareTagDto

/** sortOrder 접근자. */
internal object TagSortOrder :
    kotlin.jvm.internal.PropertyReference1Impl(
        MixSquareTagDto::class.java,
        "sortOrder",
        "getSortOrder()I",
        0
    ) {
    override fun get(receiver: Any?): Any? {
        return (receiver as MixSquareTagDto).sortOrder
    }
}
