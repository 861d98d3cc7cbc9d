package com.fenritia.cloudsleep.player

/**
 * State of one track's player.
 */
enum class PlaybackState {
    IDLE, LOADING, READY, PLAYING, PAUSED, STOPPED, ERROR
}
