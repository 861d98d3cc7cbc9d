/*
 * Binder that hands bound clients the AudioPlaybackService it was built with, through its service
 * field.
 */
package com.fenritia.cloudsleep.service;

import android.os.Binder;

public final class AudioServiceBinder extends Binder {
    public final AudioPlaybackService service;

    public AudioServiceBinder(AudioPlaybackService service) {
        this.service = service;
    }
}
