package com.fenritia.cloudsleep.session

import android.os.Handler
import android.os.Looper
import android.util.Log
import api.BaseUrlProvider
import appcontext.AppContextHolder
import com.fenritia.cloudsleep.database.user.UserInfoLocalModel
import com.fenritia.cloudsleep.utils.RequestSigner
import com.fenritia.cloudsleep.utils.SignedRequestParams
import com.fenritia.cloudsleep.utils.UserSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import com.tellalor.net.Post
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/** Why a session ended. */
enum class SessionTerminationReason { UNAUTHORIZED, LOGOUT }

/** The init-user call's body. */
object UserSessionApi {
    fun initUserBody(sig: SignedRequestParams): String = JSONObject()
        .put("timestamp", sig.timestamp)
        .put("nonce", sig.nonce)
        .put("signVersion", sig.signVersion)
        .put("sign", sig.sign)
        .toString()
}

/** Whether a stamp still names the signed-in session. */
fun interface CurrentSessionChecker {
    fun isCurrent(stamp: AuthSessionStamp): Boolean
}

/** Whether work started for [session] still belongs to the signed-in account. */
class AuthSessionCheck(private val session: AuthSessionStamp) {
    fun isCurrent(): Boolean = UserSessionManager.currentSessionChecker().isCurrent(session)
}

/** When each session ended, and why (the last one). */
object SessionTerminationStore {
    fun record(reason: SessionTerminationReason, at: Long) {
        UserSession.saveString("key_session_terminated_reason", reason.name)
        UserSession.saveString("key_session_terminated_at", at.toString())
    }

    fun lastReason(): SessionTerminationReason? =
        UserSession.getString("key_session_terminated_reason", null)?.let { runCatching { SessionTerminationReason.valueOf(it) }.getOrNull() }
}

/** The session log's last line of each ended session. */
object SessionTraceLog {
    fun logCompletion() {
        Log.i("UserSessionManager", "session termination completed")
    }
}

/** Removes the stored sign-in tokens, while [session] is still the one that asked. */
object AuthTokenManager {
    fun clearTokens(context: android.content.Context, session: AuthSessionCheck) {
        if (!session.isCurrent()) return
        UserSession.remove("key_auth_token")
        UserSession.remove("key_auth_user_id")
        SessionManager.onAccountChanged()
    }
}

/**
 * The signed-in session's life: readiness (the server's init-user call, once per token, before any
 * signed request goes out: SessionReadinessCoordinator, SessionReadinessInterceptor), its end on a
 * 401 or a logout (HandleSessionTerminatedAction: local state cleared, the end recorded, the
 * tokens removed) and the gate that keeps requests out while it changes.
 */
object UserSessionManager {

    private const val TAG = "UserSessionManager"

    val appContext get() = AppContextHolder.context
    val mainHandler = Handler(Looper.getMainLooper())
    val traceLog = SessionTraceLog
    /** A model of its own for each use: the database it opens may have been closed since the last one. */
    val userInfoLocalModel get() = UserInfoLocalModel()
    val sessionTerminationStore = SessionTerminationStore
    val transitionGate = SessionTransitionGate()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val readiness = SessionReadinessCoordinator(
        initializer = { stamp -> performInit(stamp) },
        sessionProvider = UserSession::captureAuthSession,
    )

    fun coordinator(): SessionReadinessCoordinator = readiness

    fun currentSessionChecker(): CurrentSessionChecker = CurrentSessionChecker { stamp ->
        stamp.token.isNotBlank() && stamp.token == UserSession.getToken() && UserSession.isCurrent(stamp)
    }

    /** The stamp of a request that carries [sessionKey] as its token: the current session's, or a stale one. */
    fun captureRequestSession(sessionKey: String): AuthSessionStamp {
        val current = UserSession.captureAuthSession()
        return if (current.token == sessionKey) current else AuthSessionStamp(sessionKey, -1L, "")
    }

    /** The server's init-user call for [stamp]'s token; a 401 ends the session. */
    suspend fun performInit(stamp: AuthSessionStamp) {
        val url = BaseUrlProvider.url("/api/user/init")
        val response = initUserResponse(url, "Bearer ${stamp.token}", RequestSigner.sign("POST", url), UserSessionApi)
        val code = response.code
        val body = readBodySafely(response)
        val apiCode = runCatching { JSONObject(body).optInt("code", code) }.getOrDefault(code)
        if (code == 401 || apiCode == 401) {
            terminate("init", SessionTerminationReason.UNAUTHORIZED, stamp)
            throw SessionExpiredException()
        }
        if (apiCode != 200) throw IOException("init user failed: $apiCode")
    }

    /** Starts the signed-in session's init (at app open, and after a sign-in); null for a guest. */
    fun initSessionOnAppOpen(source: String): Deferred<AuthSessionStamp>? {
        val stamp = UserSession.captureAuthSession()
        if (stamp.token.isBlank()) return null
        Log.i(TAG, "initSessionOnAppOpen source=$source")
        return readiness.readiness(stamp, requireCurrentToken = true)
    }

    /** Ends [session] (401 or logout): local state cleared, the tokens removed. */
    fun terminate(source: String, reason: SessionTerminationReason, session: AuthSessionStamp = UserSession.captureAuthSession()) =
        scope.launch { HandleSessionTerminatedAction(source, reason, session, session.userId).run() }

    /**
     * Signs out on the server, then ends the session here whatever the server answered, holding
     * the transition gate so that no request goes out meanwhile.
     */
    suspend fun logout(): Boolean {
        val session = UserSession.captureAuthSession()
        val signedOut = runCatching { logoutOnServer(session.token) }.getOrDefault(false)
        transitionGate.runExplicitLogout {
            HandleSessionTerminatedAction("logout", SessionTerminationReason.LOGOUT, session, session.userId).run()
        }
        return signedOut
    }

    private suspend fun logoutOnServer(token: String): Boolean {
        val response = coroutineScope {
            Post<Response>(BaseUrlProvider.url("/api/user/logout")) { setHeader("Authorization", "Bearer $token") }.await()
        }
        return runCatching { JSONObject(readBodySafely(response)).optInt("code") == 200 }.getOrDefault(false)
    }
}
