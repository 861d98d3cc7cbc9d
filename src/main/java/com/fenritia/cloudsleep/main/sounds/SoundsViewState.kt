package com.fenritia.cloudsleep.main.sounds

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.asset.AssetDecryptor
import appcontext.AppContextHolder
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.tellalor.mvp.Destroyable
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.models.AudioTabBean

class SoundsViewState(val sharedViewModel: SharedViewModel) : Destroyable {
    /**
     * Holds the tab list parsed in SoundsFragment.initData. It holds null when parsing fails.
     */
    val audioLiveData = MutableLiveData<List<AudioTabBean>>()
    var audioItems: MutableList<AudioItemBean>? = mutableListOf()

    init {
        refreshSoundBeanList()
    }

    override fun destroy() {
    }

    /**
     * The sound catalogue (asset audio_info.json) is read once per activity and posted to the shared
     * LiveData, which the tabs observe; a model made later takes the list already posted. An empty or
     * malformed asset gives an empty catalogue.
     */
    @Suppress("UNCHECKED_CAST")
    fun refreshSoundBeanList() {
        val posted = sharedViewModel.liveData.value as? MutableList<AudioItemBean>
        if (posted != null) {
            audioItems = posted
            return
        }
        val json = String(
            AssetDecryptor.readEncryptedAsset(AppContextHolder.appContext as Context, "audio_info.json"),
            Charsets.UTF_8
        )
        val list: MutableList<AudioItemBean>? = if (json.isEmpty()) null else try {
            Gson().fromJson(json, `SoundBeanListType`().type)
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            null
        }
        audioItems = list ?: mutableListOf()
        sharedViewModel.liveData.value = audioItems
    }
}
