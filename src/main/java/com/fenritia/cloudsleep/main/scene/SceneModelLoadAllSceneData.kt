package com.fenritia.cloudsleep.main.scene

/**
 * Loads all scene data from the database into [sceneData].
 *
 * This function runs in a coroutine context and fetches all scenes using the [mixAudioInfoModel].
 */
suspend fun SceneModel.loadAllSceneData() {
    // The LiveData value is set directly, so this must run on the main thread.
    val mixtureAudioInfos =
        mixAudioInfoModel.getAllMixtureAudioInfos()

    // 将从 mixAudioInfoModel 获取的所有数据设置到 sceneData
    sceneData.value = mixtureAudioInfos
}
