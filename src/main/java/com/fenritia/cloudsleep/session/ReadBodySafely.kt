package com.fenritia.cloudsleep.session

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Response

/** Reads the body into a String, closing the response to return the pooled connection. */
internal suspend fun readBodySafely(response: Response): String = withContext(Dispatchers.IO) {
    // A null body yields an empty string, and use closes the response even if reading throws.
    response.use { it.body?.string() ?: "" }
}
