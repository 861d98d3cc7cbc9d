/*
 * Describes one sound mix as a Room row in table mix_audio_info, with its list of audio mappings
 * stored as a JSON string column. Reading audioMapping parses that string with Gson on demand and
 * keeps the result in the backing field. Room does not store fields marked @Ignore. The secondary
 * constructor and copyFull carry those fields along, because the data class copy() only passes
 * primary-constructor properties.
 */
package com.fenritia.cloudsleep.models

import android.text.TextUtils
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import model.BaseAudio

@Entity(tableName = "mix_audio_info")
data class MixtureAudioInfo(

    @ColumnInfo(name = "mix_name")
    var mixName: String,

    @ColumnInfo(name = "mix_description")
    var mixDescription: String,

    @ColumnInfo(name = "unique_mix_id")
    var uniqueMixId: String,

    @ColumnInfo(name = "audio_mapping_string")
    var audioMappingString: String,


    @ColumnInfo(name = "collect_time")
    var collectTime: Long,
    @ColumnInfo(name = "video_url")
    var videoUrl: String = "",
) : BaseAudio() {

    @Ignore
    var uniqueMixBeanList: MutableList<AudioItemBean> = mutableListOf()

    @Ignore
    var audioMapping: MutableList<AudioMapping> = mutableListOf()
        get() {
            // The cached list is used only when it is non-empty. An empty or unparsable string is
            // therefore parsed again on every read. A later change to audioMappingString does not
            // replace a cached list that is already non-empty.
            if (field.isEmpty()) {

                val json = audioMappingString
                val type = object : TypeToken<List<AudioMapping>>() {}.type

                val parsedList: MutableList<AudioMapping> = if (TextUtils.isEmpty(json)) {
                    mutableListOf() // Return empty list if null or empty
                } else {
                    try {
                        // Gson returns null for input such as the literal null, so that case also
                        // ends as an empty list.
                        Gson().fromJson<MutableList<AudioMapping>?>(json, type) ?: mutableListOf()
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace() // Log the error for debugging
                        mutableListOf() // Return empty list on failure
                    }
                }

                field = parsedList
                return parsedList

            } else {
                return field
            }
        }

    @Ignore
    var temp1 = ""

    @Ignore
    var isPlaying = false


    constructor(
        mixName: String,
        mixDescription: String,
        uniqueMixId: String,
        audioMappingString: String,
        collectTime: Long,
        videoUrl: String,
        uniqueMixBeanList: MutableList<AudioItemBean>,
        isPlaying: Boolean,
        audioMappingList: MutableList<AudioMapping>,
        temp1: String
    ) :this(mixName,mixDescription,uniqueMixId,audioMappingString,collectTime,videoUrl) {

        this.uniqueMixBeanList = uniqueMixBeanList
        this.isPlaying = isPlaying
        this.audioMapping = audioMappingList
        this.temp1 = temp1
    }


    fun copyFull(
        mixName: String = this.mixName,
        mixDescription: String = this.mixDescription,
        uniqueMixId: String = this.uniqueMixId,
        audioMappingString: String = this.audioMappingString,
        collectTime: Long = this.collectTime,
        videoUrl: String = this.videoUrl,
        uniqueMixBeanList: MutableList<AudioItemBean> = this.uniqueMixBeanList.toMutableList(),
        isPlaying: Boolean = this.isPlaying,
        audioMappingList: MutableList<AudioMapping> = if (audioMappingString == this.audioMappingString) this.audioMapping.toMutableList() else mutableListOf(),
        temp1: String = this.temp1
    ): MixtureAudioInfo {
        val newInstance = MixtureAudioInfo(
            mixName,
            mixDescription,
            uniqueMixId,
            audioMappingString,
            collectTime,
            videoUrl
        )

        // Assign the non-column properties to the new instance
        newInstance.uniqueMixBeanList = uniqueMixBeanList
        newInstance.isPlaying = isPlaying
        newInstance.audioMapping = audioMappingList
        newInstance.temp1 = temp1

        return newInstance
    }
}
