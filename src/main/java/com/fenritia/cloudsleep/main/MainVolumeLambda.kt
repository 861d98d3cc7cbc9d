/*
 * Implements a one-argument track callback chosen by mode, which routes each change to the view
 * model that matches the current fragment. Mode 0 applies a list of AudioMapping volumes: to
 * sharedAudioViewModel while a SceneFragment is current, and to soundsSharedViewModel otherwise.
 * Any other mode removes a track by id, but only when the current fragment is not a SceneFragment.
 */
package com.fenritia.cloudsleep.main

import com.fenritia.cloudsleep.main.scene.SceneFragment
import com.fenritia.cloudsleep.models.AudioMapping

/**
 * Track callbacks of [MainActivity] selected by [mode]:
 * 0 applies track volumes, any other value removes a track from the sounds mix.
 */
class MainVolumeLambda(val activity: MainActivity, val mode: Int) : (Any?) -> Unit {

    override fun invoke(value: Any?) {
        when (mode) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val data = value as List<AudioMapping>?
                if (data != null) {
                    // The fragment check runs for each mapping, and volume strings are parsed with
                    // toFloat, so a non-numeric volume throws NumberFormatException.
                    for (mapping in data) {
                        if (activity.currentFragment is SceneFragment) {
                            activity.sharedAudioViewModel.setTrackVolume(
                                mapping.audioId.toString(),
                                mapping.volume.toFloat()
                            )
                        } else {
                            activity.soundsSharedViewModel.setTrackVolume(
                                mapping.audioId.toString(),
                                mapping.volume.toFloat()
                            )
                        }
                    }
                }
            }
            else -> {
                val audioId = value as Int?
                if (activity.currentFragment !is SceneFragment) {
                    // The id is passed as a string, the same form used for the track volume keys
                    // above.
                    activity.soundsSharedViewModel.removeTrack(audioId.toString())
                }
            }
        }
    }
}
