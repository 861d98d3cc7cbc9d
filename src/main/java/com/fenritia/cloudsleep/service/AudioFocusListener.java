/*
 * Sorts the focus codes through a chain of checks. A gain sets the held flag, a permanent or
 * temporary loss clears it, and the duck code only forwards.
 */
package com.fenritia.cloudsleep.service;

import android.media.AudioManager;
import android.util.Log;

/**
 * Handles audio focus changes for AudioMediaSessionManager. It tracks the held focus and hands each
 * change on to the manager's focusChangeHandler.
 */
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final AudioMediaSessionManager manager;

    public AudioFocusListener(AudioMediaSessionManager audioMediaSessionManager) {
        this.manager = audioMediaSessionManager;
    }

    @Override
    public final void onAudioFocusChange(int i) {
        AudioMediaSessionManager manager = this.manager;
        if (i != -3) {
            if (i != -2) {
                if (i != -1) {
                    // Codes other than 1, -1, -2 and -3 return here without logging, touching
                    // focusHeld or calling the handler.
                    if (i != 1) {
                        return;
                    }
                    Log.d("AudioMediaSessionManager", "Audio focus gained");
                    // The flag is set before the handler runs, so the handler sees the new value
                    // if it reads it from the manager.
                    manager.setFocusHeld(true);
                    manager.getFocusChangeHandler().onAudioFocusChange(i);
                    return;
                }
                Log.d("AudioMediaSessionManager", "Audio focus lost permanently");
                manager.setFocusHeld(false);
                manager.getFocusChangeHandler().onAudioFocusChange(i);
                return;
            }
            Log.d("AudioMediaSessionManager", "Audio focus lost temporarily");
            // Temporary and permanent loss are handled alike here; only the code passed to the
            // handler tells them apart.
            manager.setFocusHeld(false);
            manager.getFocusChangeHandler().onAudioFocusChange(i);
            return;
        }
        // Ducking is the only loss that leaves the held focus unchanged.
        Log.d("AudioMediaSessionManager", "Audio focus lost - can duck");
        manager.getFocusChangeHandler().onAudioFocusChange(i);
    }
}
