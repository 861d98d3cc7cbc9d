package com.fenritia.cloudsleep.audio

import androidx.annotation.Keep

/**
 * 远程协议中的分类片段。
 *
 * @property category 当前片段所属的分类值
 * @property audios 该分类下的远程音频条目列表
 */
@Keep
data class RemoteAudioCategory(
    val category: Int = 0,
    val audios: List<RemoteAudioItem> = emptyList()
)
