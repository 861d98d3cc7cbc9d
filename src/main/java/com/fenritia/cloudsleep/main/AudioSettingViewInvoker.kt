package com.fenritia.cloudsleep.main

import com.fenritia.cloudsleep.models.MixtureAudioInfo

/** A host that can open the mix panel for a mix ([tab] is the tab it is opened from). */
interface AudioSettingViewInvoker {
    fun showAudioSettings(info: MixtureAudioInfo?, tab: Int)
}
