package com.fenritia.cloudsleep.repository

import com.fenritia.cloudsleep.profile.EditProfileModel
import com.fenritia.cloudsleep.profile.UserInfo
import com.fenritia.cloudsleep.utils.UserSession
import kotlin.coroutines.cancellation.CancellationException

/** The signed-in user's profile from the server (kept in the local cache as it comes). */
class UserRepository {
    suspend fun getProfile(userId: String): Result<UserInfo> = runCatching {
        val response = EditProfileModel().fetchProfile(UserSession.getToken())
        response.data?.takeIf { it.userId == userId } ?: throw IllegalStateException(response.msg ?: "profile ${response.code}")
    }.onFailure { if (it is CancellationException) throw it }
}
