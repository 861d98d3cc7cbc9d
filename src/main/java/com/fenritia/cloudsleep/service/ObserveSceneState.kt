/*
 * Suspends while collecting scene uiState, passing each emission to a SceneConflictCollector.
 */
package com.fenritia.cloudsleep.service

suspend fun observeSceneState(
    sceneViewModel: SharedAudioViewModel,
    manager: AudioConflictManager
) {
    sceneViewModel.uiState.collect(
        collector = SceneConflictCollector(
            manager
        )
    )
}
