/*
 * Handles a tap on a sound item by first making SOUNDS_FRAGMENTS the active audio source, then
 * either restarting the mixer with the tapped sound or toggling it in the current mix. The choice
 * depends on the source read before the switch. With no source or SCENE_FRAGMENT, the mixer is
 * reset in a coroutine tied to the tab's view lifecycle. With any other source, the track is
 * toggled directly.
 */
package com.fenritia.cloudsleep.main.sounds

import androidx.lifecycle.lifecycleScope
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.service.AudioConflictManager
import kotlinx.coroutines.launch
import com.fenritia.cloudsleep.utils.ToastUtils as ToastHelper

/**
 * RecyclerView item 点击处理：
 * - 冲突模式（无音源或 SCENE_FRAGMENT）→ 切换到 SOUNDS_FRAGMENTS 源后在协程中添加音轨
 * - 正常模式 → 切换到 SOUNDS_FRAGMENTS 源后移除已存在的音轨，或在未达上限时添加并播放
 */
class AudioItemClickHandler(private val tabFragment: SoundTabFragment) : (AudioItemBean, Int) -> Unit {
    override fun invoke(audioItem: AudioItemBean, position: Int) {
        val vm = tabFragment.audioViewModel ?: return
        val trackId = audioItem.audioId.toString()
        val appUri = audioItem.appUri

        val conflictManager = tabFragment.conflictViewModel
        val currentSource = conflictManager.activeSource.value
        // The source is read before the switch below, so a tap that takes playback over from the
        // scene page resets the mix instead of adding to it.
        val isConflictMode = currentSource == null
            || currentSource == AudioConflictManager.AudioSource.SCENE_FRAGMENT

        if (isConflictMode) {
            // 冲突模式：切换到 SOUNDS_FRAGMENTS 源
            if (conflictManager.activeSource.value != AudioConflictManager.AudioSource.SOUNDS_FRAGMENTS) {
                conflictManager.setActiveSource(AudioConflictManager.AudioSource.SOUNDS_FRAGMENTS)
            }

            tabFragment.viewLifecycleOwner.lifecycleScope.launch {
                vm.resetMixerAndPlay(trackId, appUri, audioItem.volume.toFloat())
            }
        } else {
            // 正常模式：先切换到 SOUNDS_FRAGMENTS 源
            if (conflictManager.activeSource.value != AudioConflictManager.AudioSource.SOUNDS_FRAGMENTS) {
                conflictManager.setActiveSource(AudioConflictManager.AudioSource.SOUNDS_FRAGMENTS)
            }

            if (vm.hasActiveSounds()) {
                // Matching compares the string forms of audioId, so a second tap on a sound
                // already in the mix removes it and stops here.
                val exists = vm.trackFlow.value.any { it.audioId.toString() == trackId }
                if (exists) {
                    vm.removeTrack(trackId)
                    return
                }
            }
            val count = vm.getTrackCount()
            // Four tracks is the cap. With 3 tracks, the sound is added and is played only if
            // addTrack returns true. With 4 tracks, only the limit toast shows.
            if (count >= 4) {
                ToastHelper.show(tabFragment.getString(R.string.audio_max_track_limit))
            } else if (vm.addTrack(trackId, appUri)) {
                vm.playTrack(trackId)
            }
        }
    }
}
