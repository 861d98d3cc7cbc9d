/*
 * Sets the volume for the whole mixer when trackId is null, otherwise for that one track, after
 * passing the value through MathUtils.clamp. The mixer call runs in a GlobalScope coroutine, so
 * listeners and attached SeekBars update without waiting for it. SeekBars use a 0–100 scale, so
 * 0.5 becomes progress 50, and a bar already at that value is left untouched.
 */
package com.fenritia.cloudsleep.player

import android.widget.SeekBar
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.media.MathUtils

class VolumeController(
    private val audioMixer: AudioMixer,
    private val trackId: String? = null
) {
    private val listeners = mutableSetOf<VolumeListener>()
    private val seekBars = mutableSetOf<SeekBar>()

    fun setVolume(volume: Float) {
        val effectiveVolume = MathUtils.clamp(volume)

        if (trackId == null) {
            GlobalScope.launch {
                applyGlobalVolume(effectiveVolume)
            }
        } else {
            GlobalScope.launch {
                applyTrackVolume(effectiveVolume)
            }
        }

        listeners.forEach { it.onVolumeChanged(effectiveVolume) }

        // Update associated SeekBars
        val progress = (effectiveVolume * 100).toInt()
        seekBars.forEach { seekBar ->
            if (seekBar.progress != progress) {
                seekBar.progress = progress
            }
        }
    }

    private suspend fun applyGlobalVolume(volume: Float) {
        audioMixer.setGlobalVolume(volume)
    }

    private suspend fun applyTrackVolume(volume: Float) {
        audioMixer.setTrackVolume(trackId ?: return, volume)
    }
}
