package com.fenritia.cloudsleep.player

import android.net.Uri
import app.asset.AssetDecryptor
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSource

internal class LoadAudio(
    private val player: ExoPlayerAudioPlayer,
    private val assetPath: String
) {
    suspend fun run(): Boolean {
        return try {
            player.mutableState.value = PlaybackState.LOADING
            // Plays a decrypted local copy of the asset, so the source reads a file URI rather
            // than the asset path; an absolute path (a cached remote sound) is played as it is.
            val finalUri = Uri.fromFile(
                if (assetPath.startsWith("/")) java.io.File(assetPath) else AssetDecryptor.getDecryptedAssetFile(player.context, assetPath)
            )
            val mediaSource = ProgressiveMediaSource.Factory(DefaultDataSource.Factory(player.context))
                .createMediaSource(MediaItem.fromUri(finalUri))

            // With no player, nothing is loaded, yet the method still returns true.
            player.player?.let { exo ->
                exo.setMediaSource(mediaSource)
                exo.prepare()
            }
            true
        } catch (e: Exception) {
            val error = AudioPlayerException.LoadingException("Failed to load audio: ${e.message}")
            player.mutableState.value = PlaybackState.ERROR
            player.listeners.forEach { it.onError(error) }
            false
        }
    }
}
