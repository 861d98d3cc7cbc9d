/*
 * Suspends while collecting sounds uiState, passing each emission to a SoundsConflictCollector
 * built on manager.
 */
package com.fenritia.cloudsleep.service

suspend fun observeSoundsState(
    soundsViewModel: SoundsSharedAudioViewModel,
    manager: AudioConflictManager
) {
    soundsViewModel.uiState.collect(
        collector = SoundsConflictCollector(
            manager
        )
    )
}
