package com.fenritia.cloudsleep.main.scene

import com.fenritia.cloudsleep.utils.ViewEffectsHelper

/**
 * Saves the current scene data to the database.
 *
 * This function runs in a coroutine context. It retrieves the current list of scene data,
 * using an empty list when there is none, and creates all entries in the database with it.
 * Then, it sets a flag in MMKV to indicate that the scene data has been saved to the database.
 */
suspend fun SceneModel.saveSceneDataToDatabase() {
    // A null value saves an empty list and still sets the flag.
    val sceneDataList = sceneData.value ?: emptyList()
    mixAudioInfoModel.createAllMixtureAudios(sceneDataList)
    // The flag is written only after the create call returns, so an exception from it leaves the
    // flag unset.
    ViewEffectsHelper.defaultMMKV.encode("key_is_saved_mix_audio_info_to_database", true)
}
