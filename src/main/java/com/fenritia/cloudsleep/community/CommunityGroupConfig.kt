/*
 * Holds one snapshot of the community group entry settings, serializable as a whole; an
 * all-default instance has entryVisible false and no text.
 */
package com.fenritia.cloudsleep.community

import java.io.Serializable

data class CommunityGroupConfig(
    val entryVisible: Boolean = false,
    val configVersion: Int = 0,
    val title: String? = null,
    val description: String? = null,
    val qrCodeUrl: String? = null,
    val qrCodeUrlExpiresAtMs: Long? = null,
    val updatedAtMs: Long? = null,
    val serverTimeMs: Long = 0L
) : Serializable
