package com.fenritia.cloudsleep.update

import api.BaseUrlProvider
import com.fenritia.cloudsleep.utils.QueryParam
import com.fenritia.cloudsleep.utils.RequestSigner
import com.fenritia.cloudsleep.utils.SignedRequestParams
import com.fenritia.cloudsleep.utils.UserSession
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.HttpClientProvider
import okhttp3.OkHttpClient

/** The update notes of a release (api/app-config/update-notes), fetched by [fetchAppUpdateNotesConfig]. */
class AppUpdateNotesApi(
    val baseUrlProvider: () -> String = { BaseUrlProvider.url("/api/app-config/update-notes") },
    val signer: (String, List<QueryParam>) -> SignedRequestParams =
        { url, params -> RequestSigner.sign("GET", url, params) },
    val headersProvider: () -> Map<String, String> = { mapOf("X-Platform" to "android") },
    val clientProvider: () -> OkHttpClient = { HttpClientProvider.client },
    val gson: Gson = Gson(),
) {
    suspend fun getReleaseNotes(locale: String): AppUpdateNotesConfig? =
        withContext(Dispatchers.IO) { fetchAppUpdateNotesConfig(this@AppUpdateNotesApi, locale) }
}

/** Configs handed to AppUpdateNotesDialogFragment, under the token in its arguments. */
object UpdateNotesCache {
    val configs: MutableMap<String, AppUpdateNotesConfig> = java.util.concurrent.ConcurrentHashMap()
}

/**
 * The notes to show for [versionName]: only when the server offers notes for this version on Android
 * and they have not been shown for it yet (the dialog records the version it shows).
 */
fun AppUpdateNotesConfig.toConfig(versionName: String): AppUpdateNotesConfig? = takeIf {
    available && platform.equals("ANDROID", ignoreCase = true) && targetVersion == versionName &&
        UserSession.getString("key_last_shown_update_notes_version", "") != versionName
}
