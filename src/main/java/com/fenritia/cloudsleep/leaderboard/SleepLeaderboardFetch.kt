/*
 * Requests a sleep leaderboard by packing the token, signed parameters, type and limit into an
 * OutboxListQuery and awaiting scope.Post for the given url.
 */
package com.fenritia.cloudsleep.leaderboard

import com.tellalor.net.Post
import com.fenritia.cloudsleep.utils.SignedRequestParams
import kotlinx.coroutines.CoroutineScope
import lambdas.OutboxListQuery
import okhttp3.Response

/**
 * Fetches the sleep leaderboard.
 */
suspend fun sleepLeaderboardFetch(
    scope: CoroutineScope,
    url: String,
    token: String,
    sig: SignedRequestParams,
    type: SleepLeaderboardType,
    limit: Int,
): Response {
    val block = OutboxListQuery(token , sig , type, limit, 1)

    // The Response is returned unclosed; readBodySafely closes it while reading the body.
    return scope.Post<Response>(url, block = block).await()
}
