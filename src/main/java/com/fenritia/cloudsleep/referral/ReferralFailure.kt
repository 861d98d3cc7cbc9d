package com.fenritia.cloudsleep.referral

import java.io.IOException

/**
 * An IOException subtype where httpCode stays 0 when no HTTP status applies.
 */
class ReferralFailure(
    val errorCode: String,
    message: String,
    val httpCode: Int = 0
) : IOException(message) {
    /** A refusal decided here rather than by the server: [code] is the reason, [messageTag] its kind. */
    constructor(code: String, messageTag: String) : this(code, messageTag, 0)
}
