package com.fenritia.cloudsleep.main.like

import android.util.Log
import com.google.gson.Gson
import com.tellalor.mvp.BasePresenter
import com.fenritia.cloudsleep.database.audio.MixAudio

class LikePresenter: BasePresenter() {

    suspend fun createMixtureAudio(mixAudio: MixAudio) {
        // Throws ClassCastException unless this presenter's model is a LikeModel.
        val savedMixAudio = (model as LikeModel).audioModel.createMixtureAudio(mixAudio)
        savedMixAudio?.let {
            Log.d("LikePresenter", "Saved MixAudio mixDescription: '${it.mixDescription}'")
        }
    }

    suspend fun deleteMixtureAudio(mixAudio: MixAudio): Boolean {
        return (model as LikeModel).deleteMixtureAudio(mixAudio)
    }

    suspend fun updateMixtureAudio(mixAudio: MixAudio) {
        val likeModel = (model as LikeModel)
        // 1. Find the existing entity in the database using the uniqueMixId from the incoming parameter
        val targetEntity = likeModel.audioModel.getByUniqueMixId(mixAudio.uniqueMixId)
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
        likeModel.audioModel.updateMixtureAudio(updatedEntity)
    }

}
