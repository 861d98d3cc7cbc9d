package com.fenritia.cloudsleep.profile

/**
 * The user's profile as the app keeps it; UserInfoLocalModel caches it in the user_info table.
 */
data class UserInfo(
    val userId: String,
    val userName: String,
    val userPhone: String,
    val userUsageDuration: Int,
    val userUseDays: Int,
    val userLevel: Int,
    val userLevelName: String,
    val gender: Int,
    val birthday: String,
    val region: String,
    val dataSynced: Boolean,
)
