/*
 * For one track ID and its player, passes the player's release to CoroutineLauncher, then tells
 * each mixer listener the track ended; a trackId that is null or not a String throws
 * ClassCastException.
 */
package com.fenritia.cloudsleep.player

import launcher.CoroutineLauncher
import functions.AdapterListener

class RemoveAllTracksHandler(private val mixer: AudioMixer) : AdapterListener {
    override fun invoke(trackId: Any?, audioPlayer: Any?): Any? {
        return with(mixer) {
            CoroutineLauncher.launch {
                (audioPlayer as MixPlayerListener).release()
            }
            listeners.forEach { listener ->
                // Notify about removal
                listener.onTrackEnded(trackId as String)
            }
        }
    }
}
