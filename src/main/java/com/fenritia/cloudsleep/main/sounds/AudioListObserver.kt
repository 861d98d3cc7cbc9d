/*
 * Reacts to a new audio catalogue by keeping only the items whose category equals the tab's
 * tabPosition. It stores that list on the tab fragment and passes it to the adapter. It then
 * launches a coroutine on the tab's view lifecycle to observe playback state.
 */
package com.fenritia.cloudsleep.main.sounds

import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.fenritia.cloudsleep.models.AudioItemBean
import kotlinx.coroutines.launch

/**
 * 音频列表变化时按分类过滤并刷新 Tab 页面的列表。
 */
class AudioListObserver(private val tabFragment: SoundTabFragment) : Observer<MutableList<AudioItemBean>> {
    override fun onChanged(audioList: MutableList<AudioItemBean>) {
        var filteredList = audioList
        val presenter = tabFragment.presenter

        // Filter audio items based on category
        val categoryFilter = tabFragment.tabPosition
        // A tabPosition of -1 skips filtering, and the incoming list object itself is stored
        // rather than a copy.
        if (categoryFilter != -1) {
            val filtered = mutableListOf<AudioItemBean>()
            for (item in audioList) {
                if (item.category == categoryFilter) {
                    filtered.add(item)
                }
            }
            filteredList = filtered
        }

        tabFragment.items = filteredList
        tabFragment.adapter?.setItems(filteredList)

        // 在视图生命周期内观察播放状态
        tabFragment.audioViewModel?.let { sharedVM ->
            tabFragment.viewLifecycleOwner.lifecycleScope.launch {
                sharedVM.observeAudioState(tabFragment)
            }
        }
    }
}
