/*
 * Reads a response body as a string on the IO dispatcher. The response is always closed, and a
 * missing body yields an empty string.
 */
package com.fenritia.cloudsleep.profile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Response

/** 安全读取响应体 */
internal suspend fun readBodySafely(response: Response): String = withContext(Dispatchers.IO) {
    response.use { it.body?.string().orEmpty() }
}
