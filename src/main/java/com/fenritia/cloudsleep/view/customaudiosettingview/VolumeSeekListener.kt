package com.fenritia.cloudsleep.view.customaudiosettingview

import com.fenritia.cloudsleep.models.AudioMapping
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams

/**
 * A volume row's seek bar: a change by the user is written into the row's [mapping] (the panel's
 * current mix) and handed to the panel's onVolumeChanged with the whole current mix.
 */
class VolumeSeekListener(
    private val view: CustomAudioSettingView,
    private val mapping: AudioMapping?
) : OnSeekChangeListener {

    override fun onSeeking(seekParams: SeekParams) {
        if (!seekParams.fromUser || mapping == null) return
        mapping.volume = seekParams.progressFloat.toString()
        view.hasChanges = true
        view.onVolumeChanged?.invoke(view.currentMixtureAudioInfo?.audioMapping)
    }

    override fun onStartTrackingTouch(seekBar: IndicatorSeekBar) {}

    override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {}
}
