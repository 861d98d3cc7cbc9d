/*
 * Turns a raw leaderboard body and its HTTP status into an ApiResponse holding LeaderboardData.
 * The payload object is taken from obj, then data, then the root itself when the root has a list.
 * Entries, the current user and the period are read from that payload, with blank strings stored
 * as null. Text that is not valid JSON makes the JSONObject constructor throw.
 */
package com.fenritia.cloudsleep.leaderboard

import com.fenritia.cloudsleep.login.ApiResponse
import json.optStringValue
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses the sleep leaderboard response.
 */
class SleepLeaderboardParser(private val raw: String, private val httpCode: Int) {
    fun parse(): ApiResponse<LeaderboardData> {
        // A blank body never reaches JSONObject, which would throw on it; it returns the HTTP
        // status as code and no data.
        if (raw.isBlank()) return ApiResponse(code = httpCode, msg = "Empty response", obj = null)
        val json = JSONObject(raw)
        // A code in the body overrides httpCode, e.g. HTTP 200 with {"code":401} yields 401.
        val code = json.optInt("code", httpCode)
        // msg is preferred; a blank or missing msg falls back to message, else empty.
        val msg = json.optString("msg").ifBlank { json.optString("message", "") }

        // With no obj, data or root list, data stays null while code and msg are still returned.
        val objField: JSONObject? = json.optJSONObject("obj")
            ?: json.optJSONObject("data")
            ?: if (json.has("list")) json else null

        val data: LeaderboardData? = objField?.let { obj ->
            val listArr = obj.optJSONArray("list") ?: JSONArray()
            val list = mutableListOf<LeaderboardEntry>()
            for (i in 0 until listArr.length()) {
                // Non-object items are skipped but still use up an index, so fallback ranks follow
                // array positions.
                val item = listArr.optJSONObject(i) ?: continue
                // A missing, zero or negative rank becomes the 1-based position, e.g. index 2 with
                // rank 0 gets 3.
                val rank = item.optInt("rank", i + 1).let { if (it > 0) it else i + 1 }
                list.add(
                    LeaderboardEntry(
                        rank = rank,
                        userId = item.optStringValue("userId"),
                        name = item.optStringValue("name"),
                        totalSeconds = item.optLong("totalSeconds", 0L),
                        badgeCode = item.optStringValue("badgeCode").takeIf { it.isNotBlank() },
                        badgeName = item.optStringValue("badgeName").takeIf { it.isNotBlank() },
                    )
                )
            }
            // Sort entries by rank.
            list.sortBy { it.rank }

            // rank accepts a number or numeric text, e.g. "7" gives 7; null, JSON null or
            // non-numeric text leave it null.
            val cu = obj.optJSONObject("currentUser")?.let { c ->
                CurrentUserEntry(
                    isOnList = c.optBoolean("isOnList", false),
                    rank = c.opt("rank").takeIf { it != null && it != JSONObject.NULL }
                        ?.let { r -> (r as? Number)?.toInt() ?: r.toString().toIntOrNull() },
                    totalSeconds = c.optLong("totalSeconds", 0L),
                    badgeCode = c.optStringValue("badgeCode").takeIf { it.isNotBlank() },
                    badgeName = c.optStringValue("badgeName").takeIf { it.isNotBlank() },
                )
            }

            // A missing or unmatched type, compared case-insensitively with wireValue, defaults to
            // DAILY.
            val period = obj.optJSONObject("period")?.let { p ->
                val wireType = p.optString("type")
                PeriodInfo(
                    type = SleepLeaderboardType.entries.firstOrNull { it.wireValue.equals(wireType, ignoreCase = true) }
                        ?: SleepLeaderboardType.DAILY,
                    sleepDate = p.optStringValue("sleepDate").takeIf { it.isNotBlank() },
                    startAt = p.optStringValue("startAt").takeIf { it.isNotBlank() },
                    endAt = p.optStringValue("endAt").takeIf { it.isNotBlank() },
                )
            }

            LeaderboardData(list = list, currentUser = cu, period = period)
        }

        return ApiResponse(code = code, msg = msg, obj = data)
    }
}
