/*
 * Carries user-audio quota counts, which default to zero, plus nullable byte totals whose null
 * default keeps absent byte data distinct from a real zero.
 */
package com.fenritia.cloudsleep.useraudio.data.remote

import androidx.annotation.Keep

@Keep
data class UserAudioQuotaDto(
    val limit: Int = 0,
    val used: Int = 0,
    val held: Int = 0,
    val remaining: Int = 0,
    val member: Boolean = false,
    val byteLimit: Long? = null,
    val usedBytes: Long? = null,
    val heldBytes: Long? = null,
    val remainingBytes: Long? = null,
)
