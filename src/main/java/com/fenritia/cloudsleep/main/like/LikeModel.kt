package com.fenritia.cloudsleep.main.like

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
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
        likesData.value = OfficialMixAudioCache.assignOrigins(localData)
    }

    /**
     * Saves the official mixes to the database and records their count,
     * the latest collect time and that they have been saved.
     */
    suspend fun saveOfficialMixAudios(mixAudioList: List<MixAudio>) {
        audioModel.createAllMixtureAudios(mixAudioList)

        ViewEffectsHelper.defaultMMKV.encode("key_official_mix_audio_count", mixAudioList.size)
        // maxOf throws NoSuchElementException on an empty list, and by then the rows have already
        // been written, so callers must pass at least one mix.
        ViewEffectsHelper.defaultMMKV.encode("key_official_mix_audio_baseline", mixAudioList.maxOf { it.collectTime })
        ViewEffectsHelper.defaultMMKV.encode("key_is_saved_mix_audio_to_database", true)
    }

    suspend fun deleteMixtureAudio(mixtureAudio: MixAudio) : Boolean {
        val deleteSuccess = audioModel.deleteMixtureAudio(mixtureAudio)
        // A failed delete leaves likesData untouched; the list is reloaded only after a removal.
        if (deleteSuccess) {
            CoroutineLauncher.launch {
                // Reload the likes list after a successful delete
                val localData = audioModel.getAllMixtureAudios()
                likesData.value = OfficialMixAudioCache.assignOrigins(localData)
            }
        }
        return deleteSuccess
    }

    suspend fun createMixtureAudio(mixAudio: MixAudio) {
        val savedMixAudio = audioModel.createMixtureAudio(mixAudio)
        savedMixAudio?.let {
            Log.d("LikePresenter", "Saved MixAudio mixDescription: '${it.mixDescription}'")
        }
    }

    suspend fun updateMixtureAudio(mixAudio: MixAudio) {
        // 1. Find the existing entity in the database using the uniqueMixId from the incoming parameter
        val targetEntity = audioModel.getByUniqueMixId(mixAudio.uniqueMixId)
        // A missing record is only logged; no row is inserted.
        if (targetEntity == null) {
            Log.e("SceneModel", "No existing record found for uniqueMixId: ${mixAudio.uniqueMixId}")
            return
        }
        // 2. Explicit mapping: merge the incoming parameter into the existing entity structure
        val updatedEntity = targetEntity.apply {
            // Give the incoming mix the primary key (ID) of the existing record
            mixAudio.id = this.id

            // Serialize the audio mapping list back to a JSON string
            val audioMapping = mixAudio.audioMapping
            val audioMappingJson = if (audioMapping == null) {
                Log.i("GsonUtil", "toJson list is null")
                null
            } else {
                Gson().toJson(audioMapping)
            }
            // A null mapping is stored as an empty string, so audioMappingString is never null
            // after an update.
            this.audioMappingString = audioMappingJson ?: ""

            // Copy the collection timestamp from the incoming mix
            this.collectTime = mixAudio.collectTime
        }
        // 3. Commit your changes to the database
        audioModel.updateMixtureAudio(updatedEntity)
    }

    private class MixAudioListType : TypeToken<List<MixAudio>>()

}
