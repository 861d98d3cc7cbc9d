package com.fenritia.cloudsleep.player;

/**
 * What a player reports to the one who listens to it (the mixer's TrackEventListener).
 */
public interface MixPlayerEvents {
    void onError(AudioPlayerException error);

    void onStateChanged(PlaybackState state);

    void onPositionChanged(long position);

    default void onVolumeChanged(float volume) {
    }
}
