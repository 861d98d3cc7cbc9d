/*
 * Builds a tab list holding one user-audio tab, with categoryId -2, placed right after the all
 * tab.
 */
package com.fenritia.cloudsleep.models

object UserAudioTabPolicy {

    fun insertAfterAll(
        tabs: List<AudioTabBean>,
        title: String,
        iconResource: String = "ic_mix_tab_user_audio_house"
    ): List<AudioTabBean> {
        // Any existing -2 tab is dropped, so repeated calls never add a second one. Duplicate
        // categoryIds keep only their first entry.
        val baseTabs = tabs
            .filterNot { it.categoryId == -2 }
            .distinctBy { it.categoryId }
        val allIndex = baseTabs.indexOfFirst { it.isAll || it.categoryId == 100 }
        // If there is no all tab, the new tab goes first.
        val insertIndex = if (allIndex >= 0) allIndex + 1 else 0
        return baseTabs.toMutableList().apply {
            add(
                insertIndex,
                AudioTabBean(
                    title = title,
                    categoryId = -2,
                    icon = iconResource,
                    groupId = -1
                )
            )
        }
    }
}
