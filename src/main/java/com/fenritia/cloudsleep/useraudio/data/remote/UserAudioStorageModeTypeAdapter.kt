/*
 * Converts UserAudioStorageMode to and from a JSON string for Gson: write emits the constant's
 * wireValue or null, and read maps JSON null or any unmatched string to UNKNOWN.
 */
package com.fenritia.cloudsleep.useraudio.data.remote

import androidx.annotation.Keep
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

@Keep
class UserAudioStorageModeTypeAdapter : TypeAdapter<UserAudioStorageMode>() {
    override fun write(out: JsonWriter, value: UserAudioStorageMode?) {
        if (value == null) {
            out.nullValue()
        } else {
            out.value(value.wireValue)
        }
    }

    override fun read(reader: JsonReader): UserAudioStorageMode {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return UserAudioStorageMode.UNKNOWN
        }
        val raw: String? = reader.nextString()
        // Matching trims the text and ignores case, so " abc " matches a wireValue of "ABC";
        // UNKNOWN is skipped here and only returned as the fallback.
        return UserAudioStorageMode.entries.firstOrNull {
            it != UserAudioStorageMode.UNKNOWN && it.wireValue.equals(raw?.trim(), ignoreCase = true)
        } ?: UserAudioStorageMode.UNKNOWN
    }
}
