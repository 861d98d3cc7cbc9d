/*
 * Marks audio as official or user-supplied. fromWireValue trims its input and falls back to
 * OFFICIAL for null or unknown text.
 */
package com.fenritia.cloudsleep.models

import com.google.gson.annotations.SerializedName

enum class AudioOrigin(val wireValue: String) {
    @SerializedName("official")
    OFFICIAL("official"),

    @SerializedName("user")
    USER("user");

    companion object {
        fun fromWireValue(value: String?): AudioOrigin {
            val trimmed = value?.trim()
            return entries.firstOrNull { it.wireValue == trimmed } ?: OFFICIAL
        }
    }
}
