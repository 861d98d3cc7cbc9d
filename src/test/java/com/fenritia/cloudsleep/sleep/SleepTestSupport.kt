package com.fenritia.cloudsleep.sleep

import androidx.work.Data
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import api.BaseUrlProvider
import java.util.UUID
import java.util.concurrent.Executors
import com.fenritia.cloudsleep.session.SessionManager
import com.fenritia.cloudsleep.utils.UserSession
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import standin.backend.Accounts
import standin.backend.BackendServer

/** Starts the stand-in backend on [port] (0: any) and points the app at it. */
fun startBackend(port: Int = 0): BackendServer =
    BackendServer(port).also { System.setProperty(BaseUrlProvider.BASE_URL_PROPERTY, it.baseUrl()) }

/** Makes a user of [phone] and signs the app in as that user; gives the user. */
fun signIn(server: BackendServer, phone: String = "13800000000"): Accounts.User {
    val user = server.accounts.userByPhone(phone, true)
    val session = server.accounts.open(user, "Pixel", "android", "code")
    UserSession.saveString("key_auth_token", session.token)
    UserSession.saveString("key_auth_user_id", user.id)
    UserSession.saveString("key_user_nickname", user.nickname)
    SessionManager.onAccountChanged()
    return user
}

/** POSTs [json] to [path] of [server] as another device would; gives the answer's envelope. */
fun postJson(server: BackendServer, path: String, json: JSONObject, token: String? = null): JSONObject {
    val request = Request.Builder().url(server.baseUrl() + path)
        .post(json.toString().toRequestBody("application/json".toMediaType()))
        .apply { token?.let { header("Authorization", "Bearer $it") } }
        .build()
    return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
}

/** What WorkManager hands a worker it runs, with [input]. */
fun workerParams(input: Data = Data.EMPTY) = WorkerParameters(
    UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 1, 0,
    Executors.newSingleThreadExecutor(), WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()),
    WorkerFactory.getDefaultWorkerFactory(), { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") },
)

/** GETs [path] of [server] with the bearer [token]; gives the answer's envelope. */
fun getJson(server: BackendServer, path: String, token: String): JSONObject {
    val request = Request.Builder().url(server.baseUrl() + path).header("Authorization", "Bearer $token").build()
    return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
}
