/*
 * Room entity for a saved mix of audios, storing its per-audio settings as a JSON string in
 * audio_mapping_string. The ignored audioMapping property parses that string with Gson when first
 * read and caches the list. The ignored uniqueMixBeanList hands back its beans after writing each
 * matching mapping's volume onto them. The secondary constructor runs the primary one and then
 * sets the ignored fields, which Room does not persist.
 */
package com.fenritia.cloudsleep.database.audio

import android.text.TextUtils
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.TypeConverters
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.models.AudioMapping
import model.BaseAudio

@Entity(tableName = "mix_audio")
@TypeConverters(MixAudioConverters::class)
data class MixAudio(
    // 组合名称
    @ColumnInfo(name = "mix_name") val mixName: String,
    // 组合说明
    @ColumnInfo(name = "mix_description") val mixDescription: String,
    // 组合包含的 Audio 序列化字符串
    @ColumnInfo(name = "audio_mapping_string") var audioMappingString: String,
    // 唯一 ID
    @ColumnInfo(name = "unique_mix_id") val uniqueMixId: String,
    // 收藏时间
    @ColumnInfo(name = "collect_time") var collectTime: Long,
    // 来源
    @ColumnInfo(name = "origin") var origin: MixAudioOrigin = MixAudioOrigin.SCENE,
) :
    BaseAudio() {
    // 组合说明
    val mixDescriptionList: List<String>
        get() {
            // Splits on the "、" separator, so "rain、 wind、" yields ["rain", "wind"] once blanks
            // are trimmed and dropped.
            val strList = mixDescription.split("、")
            return strList.map { it.trim() }.filter { it.isNotEmpty() }.toList()
        }

    @Ignore
    var audioMapping: List<AudioMapping> = mutableListOf()
        get() {
            // The cache only holds a non-empty list, so a blank, malformed or empty JSON string is
            // parsed again on every read.
            if (field.isEmpty()) {
                val type = object : TypeToken<List<AudioMapping>>() {}.type
                val data: List<AudioMapping>? = if (TextUtils.isEmpty(audioMappingString)) {
                    null
                } else {
                    try {
                        val gson = Gson()
                        gson.fromJson(audioMappingString, type)
                    } catch (e: JsonSyntaxException) {
                        // Malformed JSON is logged and treated as no mappings rather than thrown.
                        e.printStackTrace()
                        null
                    }
                }
                field = data ?: ArrayList()
            }
            return field
        }

    constructor(
        mixName: String,
        mixDescription: String,
        uniqueMixId: String,
        audioMappingString: String,
        collectTime: Long,
        uniqueMixBeanList: List<AudioItemBean>,
        isPlaying: Boolean,
        audioMapping: List<AudioMapping>,
        origin: MixAudioOrigin = MixAudioOrigin.SCENE
    ) : this(
        mixName = mixName,
        audioMappingString = audioMappingString,
        mixDescription = mixDescription,
        uniqueMixId = uniqueMixId,
        collectTime = collectTime,
        origin = origin
    ) {
        this.uniqueMixBeanList = uniqueMixBeanList
        this.isPlaying = isPlaying
        // Assigning here replaces the parsed list but leaves audioMappingString unchanged; passing
        // an empty list keeps lazy parsing of the string in effect.
        this.audioMapping = audioMapping
        this.origin = origin
    }

    @Ignore
    var uniqueMixBeanList: List<AudioItemBean> = mutableListOf()
        get() {
            // Volumes are copied only when both lists are non-empty, and the beans are changed in
            // place on every read.
            if (field.isNotEmpty() && audioMapping.isNotEmpty()) {
                field.forEach { audioItemBean ->
                    val volume =
                        audioMapping.firstOrNull { audioItemBean?.audioId == it.audioId }?.volume
                            ?: "0.5f"
                    // A bean with no matching audioId gets the default "0.5f".
                    audioItemBean?.volume = volume
                }
            }
            return field
        }

    @Ignore
    var isPlaying = false

}
