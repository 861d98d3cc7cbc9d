package com.fenritia.cloudsleep.models

/**
 * resourceId is held as a String. iconUrl (a remote icon), isAll (the "all" category) and
 * isSelected (the start category) take part in equality too.
 */
data class AudioTabBean(
    val tabName: String,
    val categoryId: Int,
    val resourceId: String,
    val iconUrl: String = "",
    val isAll: Boolean = false,
    val isSelected: Boolean = false,
) {
    /** A category of another form: its title, id, icon and group. */
    @Suppress("UNUSED_PARAMETER")
    constructor(title: String, categoryId: Int, icon: String, groupId: Int) : this(title, categoryId, icon)

    /** The tab of every sound: so marked, or category 100 as the sound picker numbers it (mix square publish). */
    @JvmName("isAllCategory")
    fun isAll(): Boolean = isAll || categoryId == 100
}
