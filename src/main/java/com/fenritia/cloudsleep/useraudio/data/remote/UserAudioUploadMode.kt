package com.fenritia.cloudsleep.useraudio.data.remote

/** How an upload session sends its bytes ([wireValue] as it is sent). */
enum class UserAudioUploadMode(val wireValue: String) {
    UNKNOWN(""),
    DIRECT("direct"),
}
