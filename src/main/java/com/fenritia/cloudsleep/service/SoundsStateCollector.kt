/*
 * Copies the values of one flow into a SoundsSharedAudioViewModel, with kind choosing the target:
 * 0 is the playing flag, 1 the mixing state, 2 the master volume, 3 the track list, and any other
 * value the per-track volumes. Each value is cast to the type its kind expects, so a collector
 * attached to the wrong flow throws ClassCastException.
 */
package com.fenritia.cloudsleep.service

import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.player.MixingState
import com.fenritia.cloudsleep.utils.ViewEffectsHelper
import kotlinx.coroutines.flow.FlowCollector

class SoundsStateCollector(private val owner: SoundsSharedAudioViewModel, private val kind: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                val playing = value as Boolean
                owner.isPlaying.value = playing
                // Each emitted true starts service observation again and each false resets the
                // state.
                if (playing) {
                    owner.observeServiceState()
                } else {
                    owner.resetState()
                }
            }
            1 -> owner.mixingState.value = value as MixingState
            // Going through Number accepts an Int, a Long or a Double volume, so 1 becomes 1.0f.
            2 -> owner.masterVolume.value = (value as Number).toFloat()
            3 -> {
                val list = value as List<AudioItemBean>
                owner.tracks.value = list
                // An empty list leaves the stored ids unchanged, so the ids of the last non-empty
                // list stay saved.
                if (list.isNotEmpty()) {
                    val ids = list.map { it.audioId.toString() }.toSet()
                    ViewEffectsHelper.defaultMMKV.encode("key_last_play_track_ids", ids)
                }
            }
            else -> owner.trackVolumes.value = value as Map<String, Float>
        }
    }
}
