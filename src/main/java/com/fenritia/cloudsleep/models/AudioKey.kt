/*
 * Identifies an audio track by id plus origin and compares keys by both. The invoke factory trims
 * the id; for the official origin it also reduces the id to a canonical positive integer string.
 * Anything else becomes an empty id, which the init checks reject with IllegalArgumentException.
 * fromTrackId parses the origin:id form that trackId produces.
 */
package com.fenritia.cloudsleep.models

class AudioKey private constructor(
    val audioId: String,
    val origin: AudioOrigin
) {

    init {
        require(audioId.isNotBlank()) { "audioId must not be blank" }
        require(audioId == audioId.trim()) { "audioId must be canonical" }
        if (origin == AudioOrigin.OFFICIAL) {
            val parsed = audioId.toIntOrNull()
            require(parsed != null && parsed > 0 && parsed.toString() == audioId) {
                "official audioId must be a canonical positive integer"
            }
        }
    }

    val trackId: String
        get() = "${origin.wireValue}:$audioId"

    fun officialIdOrNull(): Int? {
        return audioId
            .toIntOrNull()
            ?.takeIf { origin == AudioOrigin.OFFICIAL && it > 0 }
    }

    override fun equals(other: Any?): Boolean {
        return other is AudioKey && audioId == other.audioId && origin == other.origin
    }

    override fun hashCode(): Int = 31 * audioId.hashCode() + origin.hashCode()

    override fun toString(): String = trackId

    companion object {
        operator fun invoke(
            audioId: String,
            origin: AudioOrigin = AudioOrigin.OFFICIAL
        ): AudioKey {
            val normalized = audioId.trim()
            val canonicalId = if (origin == AudioOrigin.OFFICIAL) {
                // For example, " 007" becomes "7", and "0", "-3" or "abc" become empty.
                normalized.toIntOrNull()?.takeIf { it > 0 }?.toString().orEmpty()
            } else {
                normalized
            }
            return AudioKey(audioId = canonicalId, origin = origin)
        }

        fun fromTrackId(value: String): AudioKey {
            val trimmed = value.trim()
            val separator = trimmed.indexOf(':')
            // A colon at position 0 or no colon means the whole text is read as an official id. So
            // "user:abc" gives a USER key and "42" gives official 42.
            return if (separator > 0) {
                AudioKey(
                    audioId = trimmed.substring(separator + 1),
                    origin = AudioOrigin.fromWireValue(trimmed.substring(0, separator))
                )
            } else {
                AudioKey(audioId = trimmed, origin = AudioOrigin.OFFICIAL)
            }
        }
    }
}
