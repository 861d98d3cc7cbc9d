/*
 * Signals a failure while preparing remote audio, carrying a RemoteAudioErrorKind alongside the
 * message and an optional cause.
 */
package com.fenritia.cloudsleep.audio

class RemoteAudioPrepareException(
    val kind: RemoteAudioErrorKind,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
