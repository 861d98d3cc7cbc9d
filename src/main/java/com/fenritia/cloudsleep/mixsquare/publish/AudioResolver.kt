package com.fenritia.cloudsleep.mixsquare.publish

import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.models.AudioKey
import com.fenritia.cloudsleep.models.AudioOrigin
import com.fenritia.cloudsleep.utils.UserSession

/**
 * Finds the sounds a recipe names: the catalogue's, and the user's own that are ready
 * ([userItems]); [authorize] refuses a recipe whose own sounds are not all ready.
 */
class AudioResolver(private val userItems: suspend () -> List<AudioItemBean> = { emptyList() }) {
    suspend fun readyUserItems(): List<AudioItemBean> = userItems()

    /** The sounds of [keys] that exist, in their order. */
    suspend fun resolve(keys: List<AudioKey>): List<AudioItemBean> {
        val official = keys.mapNotNull { it.officialIdOrNull()?.toString() }
        val catalog = if (official.isEmpty()) emptyList() else com.fenritia.cloudsleep.audio.AudioRepository.loadByIds(official)
        val own = if (keys.any { it.origin == AudioOrigin.USER }) readyUserItems() else emptyList()
        val found = (catalog + own).associateBy { it.audioKey() }
        return keys.mapNotNull { found[it] }
    }

    suspend fun authorize(form: MixSquarePublishForm): Result<Unit> = runCatching {
        val own = form.recipe.filter { it.originType == AudioOrigin.USER }.map { AudioKey(it.audioId, it.originType) }
        if (own.isEmpty()) return@runCatching
        if (!UserSession.isLoggedIn()) throw UserAudioPublishException(UserAudioPublishFailure.SIGNED_OUT)
        val ready = readyUserItems().map { it.audioKey() }.toSet()
        if (!ready.containsAll(own)) throw UserAudioPublishException(UserAudioPublishFailure.NOT_READY)
    }
}
