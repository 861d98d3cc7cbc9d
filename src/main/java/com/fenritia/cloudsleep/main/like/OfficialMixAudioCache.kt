/*
 * Sorts mix-audio records into scene (official) or custom origins, using an official count and a
 * time baseline kept in MMKV. Both values are loaded when the object is first used. assignOrigins
 * reads MMKV again whenever the in-memory copy is not positive, so a value stored later still
 * applies. It changes the origin of each record in place, then returns a new list with the newest
 * collections first.
 */
package com.fenritia.cloudsleep.main.like

import com.fenritia.cloudsleep.database.audio.MixAudio
import com.fenritia.cloudsleep.database.audio.MixAudioOrigin
import com.fenritia.cloudsleep.utils.ViewEffectsHelper

object OfficialMixAudioCache {
    /** Read by MainPageUpdater before it assigns origins; nothing else uses it. */
    @JvmField
    var sharedState = 0


    /**
     * 记录从场景页同步过来的官方混音数量。
     */
    var officialMixAudioCount: Int =
        ViewEffectsHelper.defaultMMKV.decodeInt("key_official_mix_audio_count")

    /**
     * 记录场景页写入官方混音时的最后更新时间基线（毫秒）。
     * 早于等于该时间的记录需要被归类到场景页。
     */
    var officialMixAudioBaseline: Long =
        ViewEffectsHelper.defaultMMKV.decodeLong("key_official_mix_audio_baseline", 0L)

    @JvmStatic
    fun assignOrigins(list: List<MixAudio>?): List<MixAudio> {
        // Null and empty input both give a fresh empty list, and nothing is sorted.
        if (list.isNullOrEmpty()) {
            return emptyList()
        }

        val cachedOfficialCount =
            if (officialMixAudioCount > 0) {
                officialMixAudioCount
            } else {
                ViewEffectsHelper.defaultMMKV.decodeInt("key_official_mix_audio_count")
            }
        val effectiveBaseline =
            if (officialMixAudioBaseline > 0) {
                officialMixAudioBaseline
            } else {
                ViewEffectsHelper.defaultMMKV.decodeLong("key_official_mix_audio_baseline", 0L)
            }

        list.forEach { mixAudio ->
            // 非自定义的记录中，id 为 0 或同时不超过官方数量与基线时间的归为场景来源
            val isCustom = mixAudio.origin == MixAudioOrigin.CUSTOM
            // With count 10 and baseline 1000, a non-custom record with id 5 collected at 900
            // becomes SCENE, and one with id 12 becomes CUSTOM. An id of 0 is SCENE whatever the
            // time. A record already marked CUSTOM never turns back into SCENE.
            val isOfficial = !isCustom && (
                    mixAudio.id == 0L ||
                            ((cachedOfficialCount <= 0 || mixAudio.id <= cachedOfficialCount) &&
                                    (effectiveBaseline <= 0L || mixAudio.collectTime <= effectiveBaseline))
                    )
            mixAudio.origin =
                if (isOfficial) MixAudioOrigin.SCENE else MixAudioOrigin.CUSTOM
        }

        return list.sortedByDescending { it.collectTime }
    }
}
