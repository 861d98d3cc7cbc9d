/*
 * Predicate that matches a mix against a target mix by uniqueMixId. Both type branches compare the
 * same way, so type does not change the result.
 */
package com.fenritia.cloudsleep.main.like

import com.fenritia.cloudsleep.database.audio.MixAudio

class MixAudioIdMatcher(
    private val targetMixAudio: MixAudio,
    private val type: Int
): (MixAudio) -> Boolean {
    override fun invoke(currentMixAudio: MixAudio): Boolean {
        return when (type) {
            0 -> currentMixAudio.uniqueMixId == targetMixAudio.uniqueMixId
            else -> currentMixAudio.uniqueMixId == targetMixAudio.uniqueMixId
        }
    }
}
