package com.fenritia.cloudsleep.useraudio.data

/** The account whose audio is shown; [generation] grows each time the signed-in account changes. */
data class UserAudioIdentity(val userId: String, val generation: Long)
