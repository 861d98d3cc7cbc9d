package com.fenritia.cloudsleep.service

/**
 * What the app itself is doing with sound right now, for the sleep monitor, which must not take the
 * app's own playback (or a recording) for a sleeper's sounds. Read and written under [stateLock].
 */
object ActivityFlags {
    @JvmField
    val stateLock = Any()

    @Volatile
    @JvmField
    var recordingActive = false

    @Volatile
    @JvmField
    var playbackActive = false
}
