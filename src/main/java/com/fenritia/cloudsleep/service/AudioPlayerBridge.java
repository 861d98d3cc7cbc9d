/*
 * Contract for a player that can be prepared and given an AudioPlaybackObserver as its listener.
 */
package com.fenritia.cloudsleep.service;

public interface AudioPlayerBridge {
    void prepare();

    void setListener(AudioPlaybackObserver audioPlaybackObserver);
}
