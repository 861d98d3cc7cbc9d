package com.fenritia.cloudsleep.service;

import android.util.Log;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlinx.coroutines.C_2;

/**
 * Media session callback for AudioMediaSessionManager. Each request is logged, then a matching
 * task is passed to C_2.r with the playback service's lifecycle scope.
 */
public final class MediaSessionCallback extends android.support.v4.media.session.m_2 {
    public final AudioMediaSessionManager manager;

    public MediaSessionCallback(AudioMediaSessionManager audioMediaSessionManager) {
        super();
        this.manager = audioMediaSessionManager;
    }

    // pause requested by the media session
    @Override
    public final void b() {
        Log.d("AudioMediaSessionManager", "MediaSession: onPause()");
        AudioMediaSessionManager manager = this.manager;
        C_2.r(LifecycleOwnerKt.getLifecycleScope(manager.playbackService), null, null,
                new AudioMediaSessionManager$MediaSessionCallback$onPause$1(manager, null), 3);
    }

    // play requested by the media session
    @Override
    public final void c() {
        Log.d("AudioMediaSessionManager", "MediaSession: onPlay()");
        AudioMediaSessionManager manager = this.manager;
        C_2.r(LifecycleOwnerKt.getLifecycleScope(manager.playbackService), null, null,
                new AudioMediaSessionManager$MediaSessionCallback$onPlay$1(manager, null), 3);
    }

    // play from a media id; handled like a plain play request
    @Override
    public final void d(String str) {
        Log.d("AudioMediaSessionManager", "MediaSession: onPlayFromMediaId(" + str + ")");
        // The id is used only in the log line, so every id leads to the same task.
        c();
    }

    // stop requested by the media session
    @Override
    public final void e() {
        Log.d("AudioMediaSessionManager", "MediaSession: onStop()");
        AudioMediaSessionManager manager = this.manager;
        C_2.r(LifecycleOwnerKt.getLifecycleScope(manager.playbackService), null, null,
                new AudioMediaSessionManager$MediaSessionCallback$onStop$1(manager, null), 3);
    }
}
