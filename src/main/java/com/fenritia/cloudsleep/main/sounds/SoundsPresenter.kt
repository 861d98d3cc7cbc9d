/*
 * Builds a SoundsViewState around the activity's SharedViewModel and exposes its cached sound
 * list, lookup by audioId and observation of the shared LiveData.
 */
package com.fenritia.cloudsleep.main.sounds

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.tellalor.mvp.BasePresenter
import com.tellalor.mvp.Marker
import com.fenritia.cloudsleep.models.AudioItemBean

/**
 * 声音页面 Presenter，维护音频列表并转发 SharedViewModel 的事件。
 */
class SoundsPresenter(private val sharedViewModel: SharedViewModel) : BasePresenter<Marker, SoundsViewState>() {
    override fun createModel(): SoundsViewState {
        return SoundsViewState(sharedViewModel)
    }

    /**
     * 按 audioId 查找已缓存的 AudioItemBean。
     */
    fun findAudioItem(audioId: Int): AudioItemBean? {
        // Returns the first item whose audioId matches, or null when no item matches or the list
        // is null.
        return (model as SoundsViewState).audioItems?.firstOrNull { audioId == it.audioId }
    }

    /**
     * 获取当前已加载的音频列表。
     */
    fun getAudioItems(): MutableList<AudioItemBean>? {
        // Returns the model's own list, so changes made by callers show up in the cached
        // catalogue.
        return (model as SoundsViewState).audioItems
    }

    /**
     * 观察 SharedViewModel 的 LiveData，透传给外部（Fragment）观察。
     */
    @Suppress("UNCHECKED_CAST")
    fun observeAudioItems(owner: LifecycleOwner, observer: Observer<*>) {
        (model as SoundsViewState).sharedViewModel.liveData.observe(owner, observer as Observer<Any>)
    }
}
