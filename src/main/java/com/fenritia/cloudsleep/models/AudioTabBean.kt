package com.fenritia.cloudsleep.models

/**
 * resourceId is held as a String; all three fields decide equality.
 */
data class AudioTabBean(val tabName: String, val categoryId: Int, val resourceId: String) {
    /** The tab of every sound (category 100, as the sound picker numbers it). */
    fun isAll(): Boolean = categoryId == 100
}
