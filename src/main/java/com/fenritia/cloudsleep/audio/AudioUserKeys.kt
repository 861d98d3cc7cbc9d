package com.fenritia.cloudsleep.audio

/** The cache scope of a signed-in user's own sounds. */
object AudioUserKeys {
    fun forUser(userId: String): String = "user:${userId.trim()}"
}
