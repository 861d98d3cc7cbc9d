package com.fenritia.cloudsleep.main.sounds

import androidx.lifecycle.MutableLiveData
import com.tellalor.mvp.Destroyable
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.models.AudioTabBean

class SoundsViewState(val sharedViewModel: SharedViewModel) : Destroyable {
    /**
     * Holds the tab list parsed in SoundsFragment.initData. It holds null when parsing fails.
     */
    val audioLiveData = MutableLiveData<List<AudioTabBean>>()
    var audioItems: MutableList<AudioItemBean>? = mutableListOf()

    override fun destroy() {
    }
}
