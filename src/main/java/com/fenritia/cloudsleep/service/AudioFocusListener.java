package com.fenritia.cloudsleep.service;

import android.media.AudioManager;
import android.util.Log;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlinx.coroutines.C_2;

/**
 * Handles audio focus changes for AudioMediaSessionManager. It tracks hasAudioFocus and passes a
 * per-case task with the playback service's lifecycle scope to C_2.r.
 */
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final AudioMediaSessionManager manager;

    public AudioFocusListener(AudioMediaSessionManager audioMediaSessionManager) {
        this.manager = audioMediaSessionManager;
    }

    @Override
    public final void onAudioFocusChange(int i) {
        AudioMediaSessionManager manager = this.manager;
        // The codes are AudioManager constants: -3 is a transient loss that allows ducking, -2 a
        // transient loss, -1 a permanent loss, and 1 a gain. Any other value is ignored.
        if (i != -3) {
            if (i != -2) {
                if (i != -1) {
                    if (i != 1) {
                        return;
                    }
                    Log.d("AudioMediaSessionManager", "Audio focus gained");
                    // The flag is updated before the task is handed off.
                    manager.hasAudioFocus = true;
                    C_2.r(LifecycleOwnerKt.getLifecycleScope(manager.playbackService), null, null,
                            new AudioMediaSessionManager$audioFocusChangeListener$1$1(null), 3);
                    return;
                }
                Log.d("AudioMediaSessionManager", "Audio focus lost permanently");
                manager.hasAudioFocus = false;
                C_2.r(LifecycleOwnerKt.getLifecycleScope(manager.playbackService), null, null,
                        new AudioMediaSessionManager$audioFocusChangeListener$1$2(manager, null), 3);
                return;
            }
            Log.d("AudioMediaSessionManager", "Audio focus lost temporarily");
            manager.hasAudioFocus = false;
            C_2.r(LifecycleOwnerKt.getLifecycleScope(manager.playbackService), null, null,
                    new AudioMediaSessionManager$audioFocusChangeListener$1$3(manager, null), 3);
            return;
        }
        // Ducking is the only loss that leaves hasAudioFocus unchanged.
        Log.d("AudioMediaSessionManager", "Audio focus lost - can duck");
        C_2.r(LifecycleOwnerKt.getLifecycleScope(manager.playbackService), null, null,
                new AudioMediaSessionManager$audioFocusChangeListener$1$4(manager, null), 3);
    }
}
