package com.fenritia.cloudsleep.referral

import android.content.Context
import api.BaseUrlProvider
import com.fenritia.cloudsleep.utils.UserSession
import com.google.gson.Gson
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.HttpClientProvider
import okhttp3.Request
import java.io.IOException

/** The wall clock a referral's expiry is read against. */
fun interface ReferralClock {
    fun currentTimeMillis(): Long
}

/** The invitation campaign as the server states it: open or not, until when, and the user's own code. */
data class ReferralSummary(
    val enabled: Boolean = false,
    val expiresAt: Long = 0L,
    val code: String? = null,
)

/** The referral (invitation) data of the backend (api/referral/...). */
class ReferralRepository(context: Context, val clock: ReferralClock) {

    /** The campaign's summary, for the signed-in user when there is one; null when the server has none. */
    suspend fun fetchReferral(): ReferralSummary? = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(BaseUrlProvider.url("/api/referral/summary"))
            .apply { UserSession.getAuthToken()?.let { header("Authorization", "Bearer $it") } }
            .build()
        HttpClientProvider.client.newCall(request).execute().use { response ->
            val envelope = JsonParser.parseString(response.body?.string().orEmpty()).asJsonObject
            if (envelope.get("code")?.asInt != 200) throw IOException("referral summary: ${envelope.get("msg")}")
            envelope.get("data")?.takeIf { it.isJsonObject }?.let { Gson().fromJson(it, ReferralSummary::class.java) }
        }
    }
}
