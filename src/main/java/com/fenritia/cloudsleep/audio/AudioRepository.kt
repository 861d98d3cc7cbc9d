/*
 * Every request goes through call, which POSTs a JSON body with the session's bearer token and
 * unwraps the reply's code, message and data envelope. The catalogue reads pass through require,
 * which keeps only the body. The download calls call directly, so its caller can tell a 401 from a
 * 403. toBean maps the server's item to AudioItemBean for every list this object returns. The
 * network work runs on the IO dispatcher, so callers need not switch threads.
 */
package com.fenritia.cloudsleep.audio

import api.BaseUrlProvider
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.models.AudioTabBean
import com.fenritia.cloudsleep.utils.UserSession
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.HttpClientProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/** One answer of the audio API: [code] is the envelope's code (the HTTP status when it has none). */
data class AudioApiResponse<T>(val code: Int, val message: String, val body: T?)

/** One page of a catalogue tab's sounds. */
data class AudioItemsPage(val items: List<AudioItemBean>, val page: Int, val hasMore: Boolean, val total: Int)

/**
 * The sound catalogue of the app's backend (POST api/audio/...): the tabs, a tab's sounds by pages,
 * sounds by id, and the download ticket of a remote sound. Each catalogue call throws [IOException]
 * when the server refuses it.
 */
object AudioRepository {

    private val gson = Gson()

    /**
     * Tabs come back ordered by sortOrder, and a tab's iconUrl is used before its iconSrc.
     */
    suspend fun loadTabs(): List<AudioTabBean> =
        require("tabs", JsonObject(), RemoteAudioTabsResponse::class.java).list
            .sortedBy { it.sortOrder }
            .map { tab -> AudioTabBean(tab.name, tab.tabId, tab.iconUrl ?: tab.iconSrc, isAll = tab.isAll) }

    suspend fun loadItemsPage(page: Int, rid: Int, limit: Int): AudioItemsPage {
        // The tab's id goes out as tabId, and page and limit are sent unchanged as page and
        // pageSize.
        val body = JsonObject().apply { addProperty("tabId", rid); addProperty("page", page); addProperty("pageSize", limit) }
        val response = require("tab-audios", body, TabAudiosResponse::class.java)
        // The page number, hasMore and total are the server's figures, not counted from the
        // returned list.
        return AudioItemsPage(response.list.map(::toBean), response.page, response.hasMore, response.total)
    }

    suspend fun loadByIds(ids: List<String>): List<AudioItemBean> {
        // The ids go out as a JSON array under audioIds.
        val body = JsonObject().apply { add("audioIds", gson.toJsonTree(ids)) }
        return require("find", body, AudioFindResponse::class.java).list.map(::toBean)
    }

    /** The download of a remote sound; a refusal comes back with its code (401, 403, ...). */
    suspend fun fetchAudioDownload(assetId: String, ticketToken: String?): AudioApiResponse<AudioDownloadResponse> {
        val body = JsonObject().apply { addProperty("audioId", assetId); addProperty("ticketToken", ticketToken) }
        // Uses call rather than require, so a refusal comes back with its code instead of
        // throwing.
        return call("download", body, AudioDownloadResponse::class.java)
    }

    /**
     * The category falls back from tabId to category parsed as an int, then to -1. A non-numeric
     * audioId becomes 0, so "a12" gives 0.
     */
    fun toBean(item: RemoteAudioItem): AudioItemBean = AudioItemBean(
        name = item.name,
        iconSrc = item.iconSrc,
        bgIconColor = item.bgIconColor,
        appUri = item.appUri,
        category = item.tabId ?: item.category?.toIntOrNull() ?: -1,
        audioId = item.audioId.toIntOrNull() ?: 0,
    ).apply {
        // These fields are set after construction; ownerCacheScope and resourceVersion decide the
        // directory and file name AudioFileConfig.resolvePaths gives the cached sound.
        originType = item.originType
        assetVersion = item.assetVersion
        ownerCacheScope = item.ownerCacheScope
        resourceVersion = item.resourceVersion
        iconUrl = item.iconUrl
        accessType = item.accessType
    }

    private suspend fun <T> require(path: String, json: JsonObject, type: Class<T>): T {
        val response = call(path, json, type)
        // A refused call becomes, for example, "audio tabs: 401 <message>".
        return response.body ?: throw IOException("audio $path: ${response.code} ${response.message}")
    }

    private suspend fun <T> call(path: String, json: JsonObject, type: Class<T>): AudioApiResponse<T> = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(BaseUrlProvider.url("api/audio/$path")).apply {
            // The Authorization header is sent only when the session has a token, so guests send
            // none.
            UserSession.getAuthToken()?.let { header("Authorization", "Bearer $it") }
            header("X-Platform", "android")
            post(json.toString().toRequestBody("application/json".toMediaType()))
        }.build()
        // use closes the response and its body once the envelope has been read.
        HttpClientProvider.client.newCall(request).execute().use { response ->
            val envelope = runCatching { JsonParser.parseString(response.body?.string().orEmpty()).asJsonObject }.getOrNull() ?: JsonObject()
            // The envelope's code is used only when it is a JSON primitive. A reply that is not a
            // JSON object, such as an HTML error page, leaves the envelope empty, so a 502 page
            // gives code 502.
            val code = envelope.get("code")?.takeIf { it.isJsonPrimitive }?.asInt ?: response.code
            // A JSON null data counts as no data.
            val data = envelope.get("data")?.takeIf { !it.isJsonNull }
            // A body is parsed only when code is 200 and data is present. An envelope with code 0
            // and data gives a null body, and the message is read from message or else from msg.
            AudioApiResponse(
                code,
                (envelope.get("message") ?: envelope.get("msg"))?.takeIf { it.isJsonPrimitive }?.asString.orEmpty(),
                if (code == 200 && data != null) gson.fromJson(data, type) else null,
            )
        }
    }
}
