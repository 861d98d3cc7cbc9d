/*
 * Immutable, serializable record of one device session; isCurrent defaults to false when omitted.
 */
package com.fenritia.cloudsleep.session.device

import java.io.Serializable

data class DeviceSessionInfo(
    val sessionId: String,
    val displayName: String,
    val platform: String,
    val lastActiveAt: Long,
    val isCurrent: Boolean = false
) : Serializable
