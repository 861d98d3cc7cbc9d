/*
 * Implements a two-argument callback whose behaviour is fixed by mode at construction, with target
 * holding the object each branch casts to. Mode 0 names a MixtureAudioInfo, builds a mix through
 * MainPresenter, stores it via likeManager, and rebuilds the LikeViewState item list with origins
 * and playing state before it stores any sequence number it used. Modes 1 and 2 search a
 * CharSequence from a start index and return the match position paired with the match length, or
 * null when nothing matches. Other modes handle a countdown item click in CounterDownActivity,
 * either opening the custom countdown screen or finishing with a preset result.
 */
package com.fenritia.cloudsleep.main

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.fenritia.cloudsleep.counterdown.CounterDownActivity
import com.fenritia.cloudsleep.counterdown.CustomCounterDownActivity
import com.fenritia.cloudsleep.database.audio.MixAudioOrigin
import com.fenritia.cloudsleep.main.like.OfficialMixAudioCache
import com.fenritia.cloudsleep.models.CounterDownBean
import com.fenritia.cloudsleep.models.MixtureAudioInfo
import com.fenritia.cloudsleep.utils.ViewEffectsHelper

/**
 * Two-argument callbacks selected by [mode]:
 * 0 saves a mixture to the likes, 1 and 2 find delimiters in a char sequence,
 * any other value handles a click on a countdown item.
 */
class MainPresenterLambda(val target: Any, val mode: Int) : (Any?, Any?) -> Any? {

    /**
     * Both arguments are untyped and each branch casts them, so passing the wrong types for the
     * selected mode throws ClassCastException.
     */
    override fun invoke(first: Any?, second: Any?): Any? {
        when (mode) {
            0 -> {
                val mixtureAudioInfo = first as MixtureAudioInfo
                val customName = second as String
                val mainPresenter = (target as MainActivity).presenter as MainPresenter

                val audioMapping = mixtureAudioInfo.audioMapping
                // Mixtures of more than one track get a numbered default name
                val isMixture = (audioMapping?.size ?: 0) > 1

                // Trimming makes a name of only spaces count as empty, so it falls through to the
                // numbered or plain branch below.
                var name = customName.trim()
                val currentName = mixtureAudioInfo.mixName?.trim()
                // Holds the sequence number used for a default name, so it can be stored only
                // after the save succeeds; it stays null when no number was taken.
                val newSequence: Int?

                // If user provided a new custom name, use it
                if (name.isNotEmpty() && name != currentName) {
                    mixtureAudioInfo.mixName = name
                    newSequence = null
                } else if (isMixture) {
                    val nextSequence = mainPresenter.nextCustomSequence()
                    newSequence = nextSequence
                    name = "混音$nextSequence"
                    mixtureAudioInfo.mixName = name
                } else {
                    mixtureAudioInfo.mixName = name
                    newSequence = null
                }

                val mixAudio = mainPresenter.createMixAudio(mixtureAudioInfo, name)
                // Set after creation so the saved mix is marked as CUSTOM.
                mixAudio.origin = MixAudioOrigin.CUSTOM

                // Debug log to check values before saving
                Log.d("MainPresenter", "saveMixtureAudioToLikes - About to save mixAudio with:")
                Log.d("MainPresenter", "  - mixName: '" + mixAudio.mixName + "'")
                Log.d("MainPresenter", "  - mixDescription: '" + mixAudio.mixDescription + "'")
                Log.d("MainPresenter", "  - uniqueMixId: '" + mixAudio.uniqueMixId + "'")

                // Any exception from saving or rebuilding the list is logged and swallowed. In
                // that case the sequence is not stored and the audio controls are not reset.
                try {
                    // 1. Save the new mix
                    mainPresenter.likeManager?.createMixtureAudio(mixAudio)

                    // 2. Update UI model directly
                    val existingItems = (mainPresenter.model as LikeViewState).items
                    // Copies the current items into a new list and appends the new mix, so the
                    // view state gets a fresh list; a null list starts with just the new mix.
                    val updatedItems = if (existingItems != null) {
                        existingItems.toMutableList().apply { add(mixAudio) }
                    } else {
                        mutableListOf(mixAudio)
                    }
                    val audioItems = mainPresenter.soundsRepository?.getAudioItems()
                    mainPresenter.likeManager?.fillUniqueMixBeanLists(audioItems, updatedItems)
                    val itemsWithIds = OfficialMixAudioCache.assignOrigins(updatedItems)

                    // Apply the playing state to match the like library display
                    val playerState = mainPresenter.soundsViewModel?.uiState?.value
                    // Playing state is applied only when the sounds view model has a UI state;
                    // otherwise that step is skipped.
                    if (playerState != null) {
                        mainPresenter.likeManager?.updatePlayingState(
                            itemsWithIds,
                            playerState.isPlaying,
                            playerState.playingTracks
                        )
                    }
                    (mainPresenter.model as LikeViewState).items = itemsWithIds

                    // Update the sequence in storage after successful save
                    if (newSequence != null) {
                        ViewEffectsHelper.defaultMMKV.encode("key_custom_mix_sequence", newSequence)
                    }

                    (mainPresenter.view as MainActivity?)?.resetAudioControls()
                } catch (e: Exception) {
                    Log.e("MainPresenter", "Failed to save mixture audio", e)
                }
                return Unit
            }
            // Returns the first index at or after startIndex of any char in the target array. The
            // length is always 1 because each delimiter is a single char, and case must match
            // exactly.
            1 -> {
                // Next occurrence of any of the delimiter chars
                val sequence = first as CharSequence
                val startIndex = second as Int
                val index = sequence.indexOfAny(target as CharArray, startIndex, false)
                return if (index >= 0) Pair(index, 1) else null
            }
            2 -> {
                // Next occurrence of any of the delimiter strings
                val sequence = first as CharSequence
                val startIndex = second as Int
                @Suppress("UNCHECKED_CAST")
                val strings = target as List<String>
                // A single delimiter uses a plain indexOf; with several, each position from
                // startIndex is tried in turn.
                val found: Pair<Int, String>? = if (strings.size == 1) {
                    val string = strings.single()
                    val index = sequence.indexOf(string, startIndex)
                    if (index >= 0) Pair(index, string) else null
                } else run search@{
                    // The range runs up to sequence.length inclusive, and a negative start is
                    // clamped to 0; for example, a start of -3 on a 5-char text scans positions
                    // 0..5.
                    val indices = startIndex.coerceAtLeast(0)..sequence.length
                    if (sequence is String) {
                        for (index in indices) {
                            // At each position the first string in list order that matches wins,
                            // so with delimiters ["a", "ab"] at a position holding "ab", the
                            // shorter "a" is chosen.
                            val matching = strings.firstOrNull {
                                it.regionMatches(0, sequence, index, it.length, false)
                            }
                            if (matching != null) {
                                return@search Pair(index, matching)
                            }
                        }
                    } else {
                        for (index in indices) {
                            val matching = strings.firstOrNull {
                                it.regionMatches(0, sequence, index, it.length, false)
                            }
                            if (matching != null) {
                                return@search Pair(index, matching)
                            }
                        }
                    }
                    null
                }
                // Converts the matched string to its length; for example, a match of "--" at index
                // 7 gives (7, 2).
                return if (found != null) Pair(found.first, found.second.length) else null
            }
            else -> {
                val item = first as CounterDownBean
                val activity = target as CounterDownActivity
                // An item with id 0 opens the custom countdown screen, and its result goes to
                // customCounterDownLauncher rather than being handled here.
                if (item.id == 0) {
                    activity.customCounterDownLauncher.launch(
                        Intent(activity, CustomCounterDownActivity::class.java)
                    )
                } else {
                    // Any other item returns RESULT_OK with the preset minutes and closes the
                    // activity.
                    val intent = Intent()
                    intent.putExtra("countdown_type", "preset")
                    intent.putExtra("minutes", item.minutes)
                    activity.setResult(Activity.RESULT_OK, intent)
                    activity.finish()
                }
                return Unit
            }
        }
    }
}
