/*
 * Defines playback-frequency tiers, each with an inclusive millisecond range from which the wait
 * before the next play is drawn. A tier is parsed from a lowercase wire string, or taken from a
 * stored value with a fallback default.
 */
package com.fenritia.cloudsleep.models

import com.google.gson.annotations.SerializedName
import kotlin.random.Random

/**
 * 音频播放频率档位。
 */
enum class AudioFrequencyMode(
    val minIntervalMs: Long,
    val maxIntervalMs: Long
) {
    @SerializedName("continuous")
    CONTINUOUS(0, 0),
    @SerializedName("frequent")
    FREQUENT(10_000, 25_000),
    @SerializedName("occasional")
    OCCASIONAL(30_000, 90_000),
    @SerializedName("sparse")
    SPARSE(120_000, 300_000);

    /** 每次调度时随机采样一个 interval（无定时的 CONTINUOUS 返回 0）。 */
    fun nextIntervalMs(random: Random = Random.Default): Long {
        if (this == CONTINUOUS) return 0
        // The upper bound of nextLong is exclusive, so adding 1 makes maxIntervalMs reachable.
        // FREQUENT, for example, draws from 10000 through 25000.
        return random.nextLong(minIntervalMs, maxIntervalMs + 1)
    }

    companion object {
        fun defaultFor(occasional: Boolean): AudioFrequencyMode =
            if (occasional) OCCASIONAL else CONTINUOUS

        /**
         * Matching ignores case, so "Sparse" gives SPARSE, while null or unknown text gives null.
         */
        fun fromWireValue(value: String?): AudioFrequencyMode? = when (value?.lowercase()) {
            "continuous" -> CONTINUOUS
            "frequent" -> FREQUENT
            "occasional" -> OCCASIONAL
            "sparse" -> SPARSE
            else -> null
        }

        /** 已存储的档位优先，否则按 occasional 取默认档位。 */
        fun resolve(stored: AudioFrequencyMode?, occasional: Boolean): AudioFrequencyMode =
            stored ?: defaultFor(occasional)
    }
}
