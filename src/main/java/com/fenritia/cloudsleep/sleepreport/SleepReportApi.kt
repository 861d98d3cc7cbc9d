package com.fenritia.cloudsleep.sleepreport

import api.BaseUrlProvider
import com.fenritia.cloudsleep.sleepmonitor.db.AudioClip
import com.fenritia.cloudsleep.sleepmonitor.db.SleepSession
import com.fenritia.cloudsleep.utils.QueryParam
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What the server says of a day: its nights and the figures around it. */
class DayBundle(
    val excludedIds: Set<String> = emptySet(),
    val summary: JsonObject? = null,
    val trend: JsonElement? = null,
    val average: JsonObject? = null,
    val best: JsonObject? = null,
    val worst: JsonObject? = null,
    /** The day's nights as the server keeps them, for a device that lacks them. */
    val fallbackSessions: List<SleepSession> = emptyList(),
    /** Each night's JSON by session id, and the clips the server keeps of it. */
    val nights: Map<String, JsonObject> = emptyMap(),
    val clips: Map<String, List<AudioClip>> = emptyMap(),
)

/**
 * The sleep report's reads of the server, through the signed GET of SleepReportApiSendSignedGet;
 * each day bundle is also handed to [onBundle].
 */
class SleepReportApi(private val onBundle: (DayBundle) -> Unit = {}) {

    fun url(path: String): String = BaseUrlProvider.url(path)

    /** The answer's data; null when there is no answer or the server refused. */
    private suspend fun get(url: String, params: List<QueryParam>): JsonObject? = withContext(Dispatchers.IO) {
        val root = request(url, params)?.takeIf { it.isJsonObject }?.asJsonObject ?: return@withContext null
        if ((root.get("code")?.asInt ?: 200) != 200) return@withContext null
        root.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
    }

    /** The month ("yyyy-MM") or year report; null when it can't be had. */
    suspend fun fetchReport(url: String, kind: String, key: String): JsonObject? = get(url, listOf(QueryParam(kind, key)))

    /** The day ("yyyy-MM-dd"); an empty bundle when it can't be had (signed out, offline). */
    suspend fun fetchBundle(date: String): DayBundle {
        val data = get(url("/api/sleep/reports/day"), listOf(QueryParam("date", date))) ?: return DayBundle()
        val nights = data.getAsJsonArray("sessions")?.map { it.asJsonObject }.orEmpty()
        fun long(o: JsonObject, name: String) = o.get(name)?.takeIf { !it.isJsonNull }?.asLong ?: 0L
        fun int(o: JsonObject, name: String) = long(o, name).toInt()
        val sessions = nights.map { o ->
            SleepSession(
                sessionId = o.get("sessionId").asString, userId = o.get("userId")?.asString.orEmpty(),
                sessionType = o.get("sessionType")?.asString ?: "NIGHT", status = "COMPLETED",
                startTime = long(o, "startTime"), endTime = long(o, "endTime"),
                estimatedSleepOnsetTime = long(o, "sleepOnsetTime"), estimatedWakeTime = long(o, "wakeTime"),
                deepSleepSec = int(o, "deepSleepSec"), coreSleepSec = int(o, "lightSleepSec"), remSleepSec = int(o, "remSleepSec"),
                awakeSec = int(o, "awakeSec"), sleepScore = int(o, "sleepScore"),
                stageEpochJson = o.get("stages")?.toString() ?: "[]", syncState = "SYNCED", source = "cloud",
            )
        }
        val clips = nights.associate { o ->
            val id = o.get("sessionId").asString
            id to o.getAsJsonArray("clips")?.map { it.asJsonObject }.orEmpty().map { c ->
                val start = long(c, "startTime")
                AudioClip(
                    eventId = c.get("eventId").asString, sessionId = id, eventType = c.get("eventType")?.asString ?: "noise",
                    startTime = start, endTime = start + long(c, "durationMs"), confidence = c.get("confidence")?.asDouble ?: 0.0,
                    peakDb = c.get("peakDb")?.asDouble ?: 0.0, clipPath = "cloud://" + c.get("eventId").asString,
                    clipStartTime = start, clipEndTime = start + long(c, "durationMs"), clipDurationMs = long(c, "durationMs"),
                    clipFileSizeBytes = long(c, "size"), clipPeakDb = c.get("peakDb")?.asDouble ?: 0.0, uploadStatus = "uploaded",
                )
            }
        }
        return DayBundle(
            excludedIds = data.getAsJsonArray("excludedIds")?.map { it.asString }?.toSet().orEmpty(),
            summary = data, trend = data.get("trend"), average = data.get("average")?.takeIf { it.isJsonObject }?.asJsonObject,
            best = data.get("best")?.takeIf { it.isJsonObject }?.asJsonObject,
            worst = data.get("worst")?.takeIf { it.isJsonObject }?.asJsonObject,
            fallbackSessions = sessions, nights = nights.associateBy { it.get("sessionId").asString }, clips = clips,
        ).also(onBundle)
    }

    /** Where the clip [eventId] kept on the server can be played from; null when it can't. */
    suspend fun playUrl(eventId: String): String? =
        get(url("/api/sleep/audio-clips/$eventId/play-url"), emptyList())?.get("url")?.asString
}
