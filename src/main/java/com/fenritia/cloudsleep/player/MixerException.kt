/*
 * Sealed hierarchy of mixer failures, so a when over it can be exhaustive; the two track-ID
 * variants build their message from the ID, and the others take any message.
 */
package com.fenritia.cloudsleep.player

sealed class MixerException(message: String) : Exception(message) {
    class TrackAlreadyExistsException(trackId: String) :
        MixerException("Track already exists: $trackId")

    class ResourceException(message: String) : MixerException(message)
    class MixingException(message: String) : MixerException(message)
    class VolumeControlException(message: String) : MixerException(message)
	class TrackNotFoundException(trackId: String) :
    MixerException("Track not found: $trackId")
}
