/*
 * Gson adapter for UserAudioUploadMode that writes each constant's wireValue and reads strings
 * leniently, so JSON null and unrecognized values become UNKNOWN.
 */
package com.fenritia.cloudsleep.useraudio.data.remote

import androidx.annotation.Keep
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

@Keep
class UserAudioUploadModeTypeAdapter : TypeAdapter<UserAudioUploadMode>() {
    override fun write(out: JsonWriter, value: UserAudioUploadMode?) {
        if (value == null) {
            out.nullValue()
        } else {
            out.value(value.wireValue)
        }
    }

    override fun read(reader: JsonReader): UserAudioUploadMode {
        // The null token has to be consumed with nextNull before returning, otherwise the reader
        // would stay on it.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return UserAudioUploadMode.UNKNOWN
        }
        val raw: String? = reader.nextString()
        return UserAudioUploadMode.entries.firstOrNull {
            it != UserAudioUploadMode.UNKNOWN && it.wireValue.equals(raw?.trim(), ignoreCase = true)
        } ?: UserAudioUploadMode.UNKNOWN
    }
}
