/*
 * Lets a caller resolve a list of audio keys by calling the object directly, passing the list
 * unchanged to the resolver; it suspends, so it must be called from a coroutine.
 */
package com.fenritia.cloudsleep.mixsquare.draft

import com.fenritia.cloudsleep.mixsquare.publish.AudioResolver
import com.fenritia.cloudsleep.models.AudioKey

// [MixSquareCollectionPrefillCoordinator] 使用的函数引用，将音频键解析为音频条目。

private class PrefillResolveReference(private val resolver: AudioResolver) {
    suspend operator fun invoke(keys: List<AudioKey>) = resolver.resolve(keys)
}
