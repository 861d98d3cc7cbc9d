/*
 * Uploads the signed-in user's completed sessions that are still unsynced. For each session from
 * pendingSessions, it first posts every clip not yet uploaded and marks each success in the DAO.
 * It then posts the session report with all of the session's event ids. The session is marked
 * synced only when the report post and every attempted clip post succeeded. Otherwise it stays
 * pending, and the next call posts its report again along with the clips still unsent.
 */
package com.fenritia.cloudsleep.sleepreport

import android.content.Context
import android.util.Base64
import api.BaseUrlProvider
import com.fenritia.cloudsleep.sleepmonitor.db.AppDatabase
import com.fenritia.cloudsleep.sleepmonitor.db.SleepDatabase
import com.fenritia.cloudsleep.utils.UserSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Sends the signed-in user's completed sessions that the server has not got yet, each with its
 * sound clips, through the sleep API's signed JSON POST; what fails stays pending for the next time.
 */
object SleepReportUploader {

    suspend fun uploadPending(context: Context) = withContext(Dispatchers.IO) {
        // With no signed-in user, nothing is read or sent.
        if (!UserSession.isLoggedIn()) return@withContext
        val dao = SleepDatabase.getInstance(context).sleepDao()
        for (session in dao.pendingSessions(AppDatabase.currentUserId())) {
            val clips = dao.getEvents(session.sessionId)
            var allClipsSent = true
            for (clip in clips.filter { it.uploadStatus != "UPLOADED" }) {
                val file = File(clip.clipPath)
                // A clip whose file is no longer on the device is passed over and does not keep
                // the session pending.
                if (!file.isFile) continue
                // The whole file is read into memory and sent as Base64 inside the JSON; NO_WRAP
                // keeps it on one line.
                val body = JSONObject()
                    .put("eventId", clip.eventId)
                    .put("sessionId", clip.sessionId)
                    .put("eventType", clip.eventType)
                    .put("startTime", clip.startTime)
                    .put("durationMs", clip.clipDurationMs)
                    .put("peakDb", clip.peakDb)
                    .put("audio", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
                if (postJson(BaseUrlProvider.url("/api/sleep/audio-clips"), body.toString())) {
                    // The object key is formed here from the event id as clips/<eventId>.wav, not
                    // taken from the server's answer.
                    dao.markClipUploaded(clip.eventId, "clips/${clip.eventId}.wav", System.currentTimeMillis())
                } else {
                    allClipsSent = false
                }
            }
            // The field names match what SleepReportApi.fetchBundle reads back, core sleep
            // included as lightSleepSec. eventIds lists every clip that is not removed, unsent
            // ones too. JSONArray throws on a stageEpochJson that is not a JSON array, and that
            // exception ends the whole upload.
            val body = JSONObject()
                .put("sessionId", session.sessionId)
                .put("sessionType", session.sessionType)
                .put("startTime", session.startTime)
                .put("endTime", session.endTime)
                .put("sleepOnsetTime", session.estimatedSleepOnsetTime)
                .put("wakeTime", session.estimatedWakeTime)
                .put("deepSleepSec", session.deepSleepSec)
                .put("lightSleepSec", session.coreSleepSec)
                .put("remSleepSec", session.remSleepSec)
                .put("awakeSec", session.awakeSec)
                .put("sleepScore", session.sleepScore)
                .put("stages", JSONArray(session.stageEpochJson))
                .put("eventIds", JSONArray(clips.map { it.eventId }))
            // The report is posted before allClipsSent is checked, so it goes out even when a clip
            // failed; the session then stays pending.
            if (postJson(BaseUrlProvider.url("/api/sleep/reports"), body.toString()) && allClipsSent) {
                dao.markSessionSynced(session.sessionId, System.currentTimeMillis())
            }
        }
    }
}
