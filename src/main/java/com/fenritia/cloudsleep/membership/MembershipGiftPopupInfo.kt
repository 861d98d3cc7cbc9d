/*
 * Holds a membership gift popup's fields; each has a default, and shouldShow defaults to false, so
 * a default instance shows nothing.
 */
package com.fenritia.cloudsleep.membership

import androidx.annotation.Keep

@Keep
data class MembershipGiftPopupInfo(
    val shouldShow: Boolean = false,
    val popupKey: String = "",
    val source: String = "",
    val rewardTier: String = "",
    val rankNo: Int? = null,
    val membershipLabel: String = "",
    val title: String = "",
    val content: String = "",
    val primaryButtonText: String = "",
    val expiresAt: Long? = null,
    val serverTimeMs: Long? = null,
)
