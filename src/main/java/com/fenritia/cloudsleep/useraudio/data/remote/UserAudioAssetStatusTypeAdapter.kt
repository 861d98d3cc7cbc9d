/*
 * Gson adapter that maps status strings to UserAudioAssetStatus by wireValue and writes wireValue
 * back out.
 */
package com.fenritia.cloudsleep.useraudio.data.remote

import androidx.annotation.Keep
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * [UserAudioAssetStatus] 的宽容解码器。
 * null 与无法识别的字面量都解码为 UNKNOWN，不抛错
 */
@Keep
class UserAudioAssetStatusTypeAdapter : TypeAdapter<UserAudioAssetStatus>() {
    override fun read(reader: JsonReader): UserAudioAssetStatus {
        // The null token must be consumed with nextNull, or the reader would stay positioned on
        // it.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return UserAudioAssetStatus.UNKNOWN
        }
        val raw = reader.nextString()
        // Matching trims spaces and ignores case. UNKNOWN is skipped as a candidate and is only
        // reached through the fallback.
        return UserAudioAssetStatus.entries.firstOrNull { entry ->
            entry != UserAudioAssetStatus.UNKNOWN && entry.wireValue.equals(raw?.trim(), ignoreCase = true)
        } ?: UserAudioAssetStatus.UNKNOWN
    }

    /**
     * Writing UNKNOWN emits its own wireValue. Reading that value back still gives UNKNOWN through
     * the fallback.
     */
    override fun write(out: JsonWriter, value: UserAudioAssetStatus?) {
        if (value == null) {
            out.nullValue()
            return
        }
        out.value(value.wireValue)
    }
}
