package com.fenritia.cloudsleep.session

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/** Waits for [stamp]'s session to be ready (see SessionReadinessCoordinator). */
internal suspend fun awaitReadyForRequest(stamp: AuthSessionStamp): AuthSessionStamp =
    AwaitReadyForRequestAction(stamp).await()

/**
 * Holds each signed request of the app's client until its session is ready, and drops the answer
 * of one whose session changed meanwhile; a 401 answer ends the session (ApiErrorHandler). A
 * guest's requests and the init call itself pass.
 */
class SessionReadinessInterceptor : Interceptor {
    private val authToken = SessionReadinessInterceptorAuthToken()
    private val capture = SessionReadinessInterceptorCapture()
    private val await = SessionReadinessInterceptorAwait()
    private val current = SessionReadinessInterceptorCurrent()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val header = request.header("Authorization")
        if (authToken() == null || header.isNullOrBlank() || request.url.encodedPath.endsWith("/api/user/init")) {
            return chain.proceed(request)
        }
        val ready = await(capture(header.removePrefix("Bearer ").trim()))
        val response = chain.proceed(request)
        if (!current(ready)) {
            response.close()
            throw IOException("Login session changed during request")
        }
        if (response.code == 401) ApiErrorHandler.handle(401, 401, request.url.encodedPath)
        return response
    }
}
