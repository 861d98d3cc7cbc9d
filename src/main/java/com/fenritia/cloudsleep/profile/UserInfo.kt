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
    val avatar: String = "",
    val avatarUri: String? = null,
    val city: String? = null,
    val job: String? = null,
) {
    val id: String get() = userId

    fun genderCode(): Int = gender

    fun avatarResId(): Int = com.fenritia.cloudsleep.R.drawable.default_avatar

    /** The nickname in [format], or [default] when none is set. */
    fun displayName(format: String, default: String): String = if (userName.isBlank()) default else format.format(userName)

    fun signature(): String = ""

    companion object {
        fun textOf(value: String?): String = value.orEmpty().trim()
    }
}
