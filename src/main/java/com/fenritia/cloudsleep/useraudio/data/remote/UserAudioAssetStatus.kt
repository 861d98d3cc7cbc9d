package com.fenritia.cloudsleep.useraudio.data.remote

/** An own audio's state on the server ([wireValue] as it is sent); anything else reads as UNKNOWN. */
enum class UserAudioAssetStatus(val wireValue: String) {
    UNKNOWN(""),
    UPLOADING("uploading"),
    READY("ready"),
    FAILED("failed"),
    DELETING("deleting"),
}
