/*
 * Cleans up after an auth session ends. If the ended stamp is still the current session, it clears
 * that user's local state, including the profile cache and queued audio deletes. Then, if no
 * account is signed in any more, it records the reason and time and posts token clearing to the
 * main handler. Failures are logged and not rethrown. Every run ends with a one-second pause that
 * cannot be cancelled, and only then is completion logged.
 */
package com.fenritia.cloudsleep.session

import android.util.Log
import com.fenritia.cloudsleep.profile.LogoutLocalStateCleaner
import com.fenritia.cloudsleep.utils.UserSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class HandleSessionTerminatedAction(
        private val source: String,
        private val reason: SessionTerminationReason,
        private val terminatedSession: AuthSessionStamp,
        private val terminatedUserId: String,
) {
    suspend fun run() {
        Log.w("UserSessionManager", "handleSessionTerminated source=$source reason=$reason")
        try {
            // If the session has already changed since termination, nothing is cleared, but the
            // finally block still runs.
            if (UserSession.isCurrent(terminatedSession)) {
                LogoutLocalStateCleaner.clearLocalState(
                        localUcId = terminatedUserId,
                        clearLocalProfileCache = { localUcId ->
                            val result = UserSessionManager.userInfoLocalModel.deleteByUserId(localUcId)
                            if (result.isFailure) {
                                // Turns a failed delete into an exception so the cleanup does not
                                // go on quietly, and the throw ends up in the handlers below.
                                throw result.exceptionOrNull()
                                        ?: IllegalStateException("clear local profile cache failed")
                            }
                        },
                        enqueueAudioDelete = { fileName, localUcId ->
                            AudioDeleteQueueRepository.enqueue(
                                    fileName = fileName,
                                    localUcId = localUcId,
                                    session = AuthSessionCheck(terminatedSession),
                            )
                        },
                        audioSourceInspector = AndroidUserAudioSourceInspector(),
                ).getOrThrow()
                // The session is read again after cleanup rather than reusing terminatedSession,
                // so the check below sees the state as it is now.
                val currentSession = UserSession.captureAuthSession()
                // Only record the termination when no account is signed in any more
                if (currentSession.userId.isBlank()) {
                    UserSessionManager.sessionTerminationStore.record(reason, System.currentTimeMillis())
                    UserSessionManager.appContext?.let { context ->
                        UserSessionManager.mainHandler.post {
                            // This runs later on the main thread and is skipped entirely when
                            // appContext is null; the check is bound to the freshly captured
                            // session.
                            AuthTokenManager.clearTokens(
                                    context = context,
                                    session = AuthSessionCheck(currentSession),
                            )
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is caught here and only logged, so it does not pass to the caller.
            Log.i("UserSessionManager", "session termination cancelled after account changed")
        } catch (e: Throwable) {
            Log.e("UserSessionManager", "handleSessionTerminated failed", e)
        } finally {
            // NonCancellable lets the one-second delay finish even when the coroutine was
            // cancelled, so completion is always logged after it.
            withContext(NonCancellable) { delay(1000L) }
            UserSessionManager.traceLog.logCompletion()
        }
    }
}
