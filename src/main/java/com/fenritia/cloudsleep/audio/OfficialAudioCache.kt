package com.fenritia.cloudsleep.audio

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The official sounds the app's sounds player holds now, as the sleep monitor last synced them. */
object OfficialAudioCache {
    private val active = MutableStateFlow<Set<Int>>(emptySet())
    val activeIds: StateFlow<Set<Int>> = active.asStateFlow()

    fun sync(audioIds: List<Int>) {
        active.value = audioIds.toSet()
    }
}
