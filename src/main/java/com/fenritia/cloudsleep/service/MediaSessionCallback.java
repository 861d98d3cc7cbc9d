package com.fenritia.cloudsleep.service;

import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

/**
 * Media session callback for AudioMediaSessionManager. Each request is logged, then handed to the
 * manager, which runs it in its own scope.
 */
public final class MediaSessionCallback extends MediaSessionCompat.Callback {
    public final AudioMediaSessionManager manager;

    public MediaSessionCallback(AudioMediaSessionManager audioMediaSessionManager) {
        super();
        this.manager = audioMediaSessionManager;
    }

    // pause requested by the media session
    @Override
    public final void onPause() {
        Log.d("AudioMediaSessionManager", "MediaSession: onPause()");
        AudioMediaSessionManager manager = this.manager;
        manager.onPause();
    }

    // play requested by the media session
    @Override
    public final void onPlay() {
        Log.d("AudioMediaSessionManager", "MediaSession: onPlay()");
        AudioMediaSessionManager manager = this.manager;
        manager.onPlay();
    }

    // play from a media id; handled like a plain play request
    @Override
    public final void onPlayFromMediaId(String str, Bundle extras) {
        Log.d("AudioMediaSessionManager", "MediaSession: onPlayFromMediaId(" + str + ")");
        // The id is used only in the log line, so every id leads to the same task.
        onPlay();
    }

    // stop requested by the media session
    @Override
    public final void onStop() {
        Log.d("AudioMediaSessionManager", "MediaSession: onStop()");
        AudioMediaSessionManager manager = this.manager;
        manager.onStop();
    }
}
