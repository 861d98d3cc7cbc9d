package com.fenritia.cloudsleep.player

/**
 * State of one mixer, and of the service's groups merged: MIXING while any track plays.
 */
enum class MixingState {
    IDLE, PREPARING, MIXING, PAUSED, STOPPED, ERROR
}
