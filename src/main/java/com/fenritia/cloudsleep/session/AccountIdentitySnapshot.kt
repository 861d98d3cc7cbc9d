package com.fenritia.cloudsleep.session

/**
 * The signed-in account at one moment: its user id ("guest" when nobody is signed in) and the
 * session generation it belongs to. Two snapshots are the same account state only if both match.
 */
data class AccountIdentitySnapshot(
    val userId: String,
    val generation: Long,
)
