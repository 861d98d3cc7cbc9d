/*
 * Suspending top-level lookup of play-access data by audio id.
 */
package com.fenritia.cloudsleep.audio

import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareMineRemoteApi
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePlayAccessResponseDto

/**
 * A new MixSquareMineRemoteApi is built for each call.
 */
internal val playAccessLookup: suspend (String) -> MixSquarePlayAccessResponseDto = { audioId ->
    MixSquareMineRemoteApi().fetchPlayAccess(audioId)
}
