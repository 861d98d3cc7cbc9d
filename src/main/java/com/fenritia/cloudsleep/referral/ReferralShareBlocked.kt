/*
 * An exception carrying a share-block reason, whose name becomes the message.
 */
package com.fenritia.cloudsleep.referral

class ReferralShareBlocked(
    val reason: ReferralShareBlock,
    cause: Throwable? = null
) : Exception(reason.name, cause)
