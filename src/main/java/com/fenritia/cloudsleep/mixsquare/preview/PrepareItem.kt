/*
 * Loads one audio item using the preview session's level and looping settings, then appends the
 * item and its load result to the caller's shared list.
 */
package com.fenritia.cloudsleep.mixsquare.preview

import android.content.Context
import com.fenritia.cloudsleep.audio.AudioFileConfig
import com.fenritia.cloudsleep.audio.AudioLoadResult
import com.fenritia.cloudsleep.audio.AudioPlaybackRequest
import com.fenritia.cloudsleep.models.AudioItemBean

internal suspend fun prepareItem(
    context: Context,
    item: AudioItemBean,
    content: MixSquarePreviewSession,
    completed: MutableList<Pair<AudioItemBean, AudioLoadResult>>
) {
    val request = AudioPlaybackRequest(itemIndex = content.level, transitionFade = content.looping)
    val loaded = AudioFileConfig.load(context, item, true, request)
    // Entries arrive in the order loads finish, so with prepareAll's concurrent calls the list
    // need not match the requested order.
    completed.add(item to loaded)
}
