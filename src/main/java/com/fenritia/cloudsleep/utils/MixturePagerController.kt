/*
 * Holds a mixture pager's snap helper, edge guard, selected mixture and adapter.
 */
package com.fenritia.cloudsleep.utils

import androidx.recyclerview.widget.PagerSnapHelper
import com.fenritia.cloudsleep.main.InfiniteAdapter
import com.fenritia.cloudsleep.models.MixtureAudioInfo

class MixturePagerController {
    @JvmField
    val snapHelper: PagerSnapHelper = PagerSnapHelper()
    var edgeGuard: EdgeSlopTouchInterceptor? = null
    @JvmField
    var selectedMixture: MixtureAudioInfo? = null
    @JvmField
    var adapter: InfiniteAdapter? = null

    /**
     * Copies the audio mapping onto the adapter item with the same uniqueMixId. Nothing happens if
     * the adapter is null or no item matches.
     */
    fun updateMixtureAudio(mixtureAudioInfo: MixtureAudioInfo) {
        val mixture =
            adapter?.items?.find { it.uniqueMixId == mixtureAudioInfo.uniqueMixId }
        mixture?.audioMapping = mixtureAudioInfo.audioMapping
    }
}
