/*
 * Keeps AudioConflictManager's activeSource in step with scene playback. Playing claims
 * SCENE_FRAGMENT unless it is already the active source, and stopping clears it only while
 * SCENE_FRAGMENT is active.
 */
package com.fenritia.cloudsleep.service;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

import runtime.KotlinUnit;

public final class SceneConflictCollector implements FlowCollector {
    public final AudioConflictManager $manager;

    @Override
    public final Object emit(Object obj, Continuation coroutineContinuation) {
        AudioUiState state = (AudioUiState) obj;
        boolean playing = state.isPlaying();
        AudioConflictManager manager = this.$manager;
        if (playing) {
            Object current = manager.activeSource.getValue();
            AudioConflictManager.AudioSource source = AudioConflictManager.AudioSource.SCENE_FRAGMENT;
            // When playing and already active, nothing changes, because the check below needs a
            // stopped state.
            if (current != source) {
                manager.setActiveSource(source);
                return KotlinUnit.INSTANCE;
            }
        }
        if (!state.isPlaying() && manager.activeSource.getValue() == AudioConflictManager.AudioSource.SCENE_FRAGMENT) {
            // Clears through activeSource directly, not setActiveSource; a stop while another
            // source is active leaves that source in place.
            manager.activeSource.setValue(null);
        }
        return KotlinUnit.INSTANCE;
    }

    public SceneConflictCollector(AudioConflictManager audioConflictManager) {
        this.$manager = audioConflictManager;
    }
}
