package com.fenritia.cloudsleep.widget

import android.content.Context
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.utils.ViewEffectsHelper

/**
 * The tracks the widget plays when the service holds none: the last played sounds
 * (MMKV key_last_play_track_ids) among the given sound items.
 */
object WidgetAudioLoader {
    fun loadLastPlayedTracks(context: Context, allAudioItems: List<AudioItemBean>?): List<AudioItemBean> {
        val lastIds = ViewEffectsHelper.defaultMMKV.decodeStringSet("key_last_play_track_ids") ?: return emptyList()
        return allAudioItems.orEmpty().filter { it.audioId.toString() in lastIds }
    }
}
