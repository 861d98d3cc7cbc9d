package com.fenritia.cloudsleep.models

/**
 * resourceId is held as a String; all three fields decide equality.
 */
data class AudioTabBean(val tabName: String, val categoryId: Int, val resourceId: String) {
    /** Whether the catalogue marks this tab as the one of every sound (mix square publish, issue 15). */
    var isAllTab: Boolean = false

    /** The tab of every sound: so marked, or category 100 as the sound picker numbers it. */
    fun isAll(): Boolean = isAllTab || categoryId == 100
}
