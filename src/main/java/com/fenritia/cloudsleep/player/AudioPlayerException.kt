/*
 * Groups the player's failure kinds under one sealed type, so a when expression can match them
 * exhaustively.
 */
package com.fenritia.cloudsleep.player

sealed class AudioPlayerException(message: String) : Exception(message) {
    class LoadingException(message: String) : AudioPlayerException(message)
    class PlaybackException(message: String) : AudioPlayerException(message)
    class VolumeException(message: String) : AudioPlayerException(message)
    class ResourceException(message: String) : AudioPlayerException(message)
}
