/*
 * Fetches one leaderboard page of up to 50 entries for the given type and applies it to the
 * presenter state, unless a newer request has replaced it. Successful data is cached per type
 * before it is shown. Failures and exceptions clear the list and show the server or exception
 * message, or a default error when that is blank.
 */
package com.fenritia.cloudsleep.leaderboard

import java.util.concurrent.CancellationException

internal suspend fun LeaderboardPresenter.loadLeaderboardPage(
    bearerToken: String,
    type: SleepLeaderboardType,
    requestId: Int,
) {
    try {
        val response = model.fetchLeaderboard(bearerToken, type, 50)
        // A newer request has started; drop this stale result.
        if (requestId != activeRequest) return
        val data = response.data
        if (response.code == 200 && data != null) {
            cache[type] = data
            showLeaderboard(type, data)
        } else {
            updateState(
                state.copy(
                    loading = false,
                    items = emptyList(),
                    nextPage = null,
                    error = response.message.ifBlank { strings.defaultError },
                ),
            )
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of surfacing as an error in the
        // state.
        throw error
    } catch (error: Exception) {
        if (requestId != activeRequest) return
        updateState(
            state.copy(
                loading = false,
                items = emptyList(),
                nextPage = null,
                error = error.message?.ifBlank { strings.defaultError } ?: strings.defaultError,
            ),
        )
    }
}
