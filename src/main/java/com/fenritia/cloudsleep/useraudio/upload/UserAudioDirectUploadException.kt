/*
 * An IOException whose message is the failure code's name, with an optional HTTP status and cause.
 */
package com.fenritia.cloudsleep.useraudio.upload

import java.io.IOException

class UserAudioDirectUploadException(
    val failureCode: UserAudioDirectUploadFailureCode,
    val httpStatus: Int? = null,
    cause: Throwable? = null,
) : IOException(failureCode.name, cause)
