package com.fenritia.cloudsleep.useraudio.data.remote

/** Where the server keeps the uploaded audio ([wireValue] as it is sent). */
enum class UserAudioStorageMode(val wireValue: String) {
    UNKNOWN(""),
    OBJECT_STORAGE("object_storage"),
}
