package com.fenritia.cloudsleep.main.like

import androidx.lifecycle.MutableLiveData
import com.google.gson.reflect.TypeToken
import com.tellalor.mvp.Destroyable
import com.fenritia.cloudsleep.database.audio.MixAudio
import com.fenritia.cloudsleep.database.audio.SimpleMixAudioModel
import com.fenritia.cloudsleep.utils.ViewEffectsHelper
import launcher.CoroutineLauncher

class LikeModel : Destroyable {

    val audioModel = SimpleMixAudioModel()
    val likesData = MutableLiveData<List<MixAudio>>()

    override fun destroy() {
    }

    /**
     * Loads all mix audios from the database and publishes the mapped list.
     */
    suspend fun getLikesData() {
        val localData = audioModel.getAllMixtureAudios()
        // LiveData.setValue must run on the main thread, so this suspend function must be resumed
        // on the main dispatcher.
        likesData.value = localData.assignOrigins()
    }

    /**
     * Saves the official mixes to the database and records their count,
     * the latest collect time and that they have been saved.
     */
    suspend fun saveOfficialMixAudios(mixAudioList: List<MixAudio>) {
        audioModel.createAllMixtureAudios(mixAudioList)

        ViewEffectsHelper.defaultMMKV.h(mixAudioList.size, "key_official_mix_audio_count")
        // maxOf throws NoSuchElementException on an empty list, and by then the rows have already
        // been written, so callers must pass at least one mix.
        ViewEffectsHelper.defaultMMKV.i(mixAudioList.maxOf { it.collectTime }, "key_official_mix_audio_baseline")
        ViewEffectsHelper.defaultMMKV.l("key_is_saved_mix_audio_to_database", true)
    }

    suspend fun deleteMixtureAudio(mixtureAudio: MixAudio) : Boolean {
        val deleteSuccess = audioModel.deleteMixtureAudio(mixtureAudio)
        // A failed delete leaves likesData untouched; the list is reloaded only after a removal.
        if (deleteSuccess) {
            CoroutineLauncher.launch {
                // Reload the likes list after a successful delete
                val localData = audioModel.getAllMixtureAudios()
                likesData.value = localData.assignOrigins()
            }
        }
        return deleteSuccess
    }

    private class GetLikesData2 : TypeToken<List<MixAudio>>()

}
