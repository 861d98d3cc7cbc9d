/*
 * A Gson adapter writes the id unchanged, or as JSON null, and reads by dispatching on the peeked
 * token. Every rejected token becomes the same empty string.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

import androidx.annotation.Keep
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * 오디오 id를 문자열로 읽는다. 문자열은 원문 그대로 두고, 숫자는 양의 정수일 때만
 * 문자열로 바꾸며, 그 밖의 값은 빈 문자열로 버린다.
 */
@Keep
class MixSquareAudioIdJsonAdapter : TypeAdapter<String?>() {
    override fun write(output: JsonWriter, value: String?) {
        if (value == null) output.nullValue() else output.value(value)
    }

    override fun read(input: JsonReader): String {
        return when (input.peek()) {
            JsonToken.NULL -> {
                input.nextNull()
                INVALID_AUDIO_ID
            }
            JsonToken.NUMBER -> {
                parseNumericAudioId(input.nextString())
            }
            JsonToken.STRING -> input.nextString()
            else -> {
                // Skipping consumes a whole array, object or boolean, so the reader is left at the
                // next value.
                input.skipValue()
                INVALID_AUDIO_ID
            }
        }
    }

    private fun parseNumericAudioId(raw: String): String {
        val big = raw.trim().toBigDecimalOrNull() ?: return INVALID_AUDIO_ID
        // For example, "12.0" and "1e1" pass as 12 and 10. "12.5", "0", "-3" or anything beyond
        // the Long range gives "".
        val positiveId = runCatching { big.toBigIntegerExact().longValueExact() }
            .getOrNull()
            ?.takeIf { it > 0L }
            ?: return INVALID_AUDIO_ID
        return positiveId.toString()
    }

    private companion object {
        const val INVALID_AUDIO_ID = ""
    }
}
