/*
 * Plain data types of the sleep leaderboard. They cover a page of entries from the backend,
 * together with the caller's own standing and period. They also cover the screen state that the
 * presenter copies and replaces on each change. Each type is an immutable data class or an enum,
 * so updates go through copy.
 */
package com.fenritia.cloudsleep.leaderboard

/** The two boards: tonight's listening time and the total. */
enum class SleepLeaderboardType(val wireValue: String) {
    /**
     * wireValue, not the constant's name, is the string sent as the type parameter of a request.
     */
    DAILY("daily"),
    TOTAL("total"),
}

data class LeaderboardData(
    val list: List<LeaderboardEntry>,
    val currentUser: CurrentUserEntry?,
    val period: PeriodInfo?,
)

data class LeaderboardEntry(
    val rank: Int,
    val userId: String,
    val name: String,
    val totalSeconds: Long,
    val badgeCode: String?,
    val badgeName: String?,
)

data class CurrentUserEntry(
    val isOnList: Boolean,
    val rank: Int?,
    val totalSeconds: Long,
    val badgeCode: String?,
    val badgeName: String?,
)

data class PeriodInfo(
    val type: SleepLeaderboardType,
    val sleepDate: String?,
    val startAt: String?,
    val endAt: String?,
)

/** The name and rank shown on the current user's card. */
data class PresentationMeta(val label: String, val rank: Int)

/** The current user's place as the card shows it. */
data class LeaderboardCurrentUser(
    val isRanked: Boolean,
    val rank: Int?,
    val badgeType: String?,
    val badgeImage: String?,
)

data class LeaderboardState(
    val type: SleepLeaderboardType? = null,
    val nickname: String = "",
    val rank: Int = 1,
    val currentUser: LeaderboardCurrentUser? = null,
    val loading: Boolean = false,
    val items: List<LeaderboardEntry> = emptyList(),
    val nextPage: Int? = null,
    val error: String? = null,
)

enum class LeaderboardDisplayScene { CURRENT, LIST }

enum class LeaderboardFanBadgeScene(val defaultName: String) { CURRENT("粉丝") }
