/*
 * Gson adapter that accepts an audio id written as a JSON string or a number and reads either one
 * as text. JSON null becomes an empty string, and writing emits the string or JSON null.
 */
package com.fenritia.cloudsleep.models

import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class FlexibleAudioIdTypeAdapter : TypeAdapter<String>() {

    override fun write(out: JsonWriter, value: String?) {
        if (value == null) {
            out.nullValue()
        } else {
            out.value(value)
        }
    }

    override fun read(reader: JsonReader): String {
        return when (reader.peek()) {
            // A number such as 42 is read as "42".
            JsonToken.STRING, JsonToken.NUMBER -> reader.nextString()
            JsonToken.NULL -> {
                reader.nextNull()
                ""
            }
            else -> throw JsonParseException("audioId must be a string or number")
        }
    }
}
