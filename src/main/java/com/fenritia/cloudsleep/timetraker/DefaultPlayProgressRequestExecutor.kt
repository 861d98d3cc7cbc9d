/*
 * Posts a progress request's body as JSON to its URL and returns the HTTP status paired with the
 * response text. The body is read and the response closed on the IO dispatcher.
 */
package com.fenritia.cloudsleep.timetraker

import com.tellalor.net.Post
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.Response

internal class DefaultPlayProgressRequestExecutor {
    suspend fun execute(request: PlayProgressRequest): Pair<Int, String> {
        val response = coroutineScope {
            Post<Response>(request.url) {
                json(request.body)
            }.await()
        }
        // The status is taken before the body is read, since reading the body closes the response.
        val code = response.code
        return code to readBodySafely(response)
    }

    // Reads the body off the main thread and always closes the response.
    private suspend fun readBodySafely(response: Response): String =
        withContext(Dispatchers.IO) {
            // A missing body gives an empty string.
            response.use { it.body?.string().orEmpty() }
        }
}
