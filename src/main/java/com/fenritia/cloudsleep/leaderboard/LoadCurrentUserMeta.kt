/*
 * Resolves the current user's display label and rank and pushes them into the presenter state.
 */
package com.fenritia.cloudsleep.leaderboard

internal suspend fun LeaderboardPresenter.loadCurrentUserMeta(userId: String) {
    val user = if (userId.isBlank()) null else model.userRepository.getUser(userId)
    val enrollment = enrollment
    // A blank id or unknown user falls back to the enrollment rank label, and a rank of zero or
    // below becomes 1.
    val meta = if (user == null) {
        PresentationMeta(
            label = enrollment.rank.label,
            rank = 1,
        )
    } else {
        PresentationMeta(
            label = enrollment.formatName(user.firstName, user.lastName),
            rank = user.rank.takeIf { it > 0 } ?: 1,
        )
    }
    updateState(
        state.copy(
            nickname = meta.label,
            rank = meta.rank,
        ),
    )
}
