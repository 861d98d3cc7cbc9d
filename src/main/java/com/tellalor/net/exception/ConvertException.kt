package com.tellalor.net.exception

import okhttp3.Response

/** The answer [response] came, but could not be turned into the type the caller asked for. */
class ConvertException(
    val response: Response,
    message: String?,
    cause: Throwable? = null,
) : NetException(message, cause)
