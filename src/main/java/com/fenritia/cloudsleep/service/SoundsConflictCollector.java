/*
 * Keeps AudioConflictManager's activeSource in step with sounds playback. Playing claims
 * SOUNDS_FRAGMENTS unless it is already the active source, and stopping clears it only while
 * SOUNDS_FRAGMENTS is active.
 */
package com.fenritia.cloudsleep.service;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

import runtime.KotlinUnit;

public final class SoundsConflictCollector implements FlowCollector {
    public final AudioConflictManager $manager;

    @Override
    public final Object emit(Object obj, Continuation coroutineContinuation) {
        SoundsAudioUiState state = (SoundsAudioUiState) obj;
        boolean playing = state.isPlaying();
        AudioConflictManager manager = this.$manager;
        if (playing) {
            Object current = manager.activeSource.getValue();
            AudioConflictManager.AudioSource source = AudioConflictManager.AudioSource.SOUNDS_FRAGMENTS;
            // When playing and already active, nothing changes, because the check below needs a
            // stopped state.
            if (current != source) {
                manager.setActiveSource(source);
                return KotlinUnit.INSTANCE;
            }
        }
        if (!state.isPlaying() && manager.activeSource.getValue() == AudioConflictManager.AudioSource.SOUNDS_FRAGMENTS) {
            // Clears through activeSource directly, not setActiveSource; a stop while the scene
            // source is active leaves that source in place.
            manager.activeSource.setValue(null);
        }
        return KotlinUnit.INSTANCE;
    }

    public SoundsConflictCollector(AudioConflictManager audioConflictManager) {
        this.$manager = audioConflictManager;
    }
}
