package com.fenritia.cloudsleep.mixsquare.preview

import android.content.Context
import com.fenritia.cloudsleep.audio.AudioLoadResult
import com.fenritia.cloudsleep.models.AudioItemBean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Loads every requested item concurrently and waits until all of them are done.
internal suspend fun CoroutineScope.prepareAll(
    context: Context,
    requested: List<AudioItemBean>,
    content: MixSquarePreviewSession,
    completed: MutableList<Pair<AudioItemBean, AudioLoadResult>>
) {
    // Each deferred yields Unit, so results arrive only through completed. If any load fails,
    // awaitAll throws the first failure.
    requested.map { bean -> async { prepareItem(context, bean, content, completed) } }.awaitAll()
}
