package com.fenritia.cloudsleep.service;

import com.fenritia.cloudsleep.models.AudioItemBean;

import java.util.List;

/**
 * The playback service as its bound clients see it (AudioPlaybackService implements it).
 */
public interface AudioPlaybackObserver {
    List<AudioItemBean> getAllPlayingTracks();
}
