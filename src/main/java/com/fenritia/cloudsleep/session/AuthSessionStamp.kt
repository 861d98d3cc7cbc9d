package com.fenritia.cloudsleep.session

/**
 * The auth session captured when a request is built: the token it sends, the session generation
 * and the user id (blank when nobody is signed in). UserSession.isCurrent tells whether it still
 * holds.
 */
data class AuthSessionStamp(
    val token: String,
    val generation: Long,
    val userId: String,
)
