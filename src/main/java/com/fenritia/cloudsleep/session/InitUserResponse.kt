package com.fenritia.cloudsleep.session

import com.tellalor.net.Post
import com.fenritia.cloudsleep.utils.SignedRequestParams
import kotlinx.coroutines.coroutineScope
import okhttp3.Response

/** Posts the init-user request to [url] and waits for the raw response. */
internal suspend fun initUserResponse(
    url: String,
    token: String,
    sig: SignedRequestParams,
    userSession: UserSessionApi
): Response = coroutineScope {
    // The returned Response stays open, so callers must close it, for example through
    // readBodySafely.
    Post<Response>(url) {
        setHeader("Authorization", token)
        json(userSession.initUserBody(sig))
    }.await()
}
