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

    fun now(): Long = currentTimeMillis()
}

/** The invitation campaign as the server states it: open or not, until when, and the user's own code. */
data class ReferralSummary(
    val enabled: Boolean = false,
    val expiresAt: Long = 0L,
    val code: String? = null,
    val count: Int? = null,
    val rewardsEnabled: Boolean = false,
)

/** The referral (invitation) data of the backend (api/referral/...). */
class ReferralRepository(context: Context, val clock: ReferralClock) {

    /** The rules a campaign and a looked-up candidate are judged by, on [clock]. */
    val policy = ReferralPolicy(clock)

    /** The clock a share poster's link is judged by. */
    val config: PosterClock get() = clock

    /** The share links made here, by id. */
    val links = java.util.concurrent.ConcurrentHashMap<String, ReferralLink>()

    private val api = ReferralApi()
    private val gson = Gson()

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

    /** The campaign's summary as the screen's owner sees it (a guest's carries no code). */
    suspend fun fetchSummary(): ReferralSummary {
        val owner = ReferralOwnerProvider().capture().takeIf { it.isCurrent() }
        val data = api.request(owner, authenticated = owner != null, path = "/summary")
        return gson.fromJson(data.toString(), ReferralSummary::class.java)
    }

    /** The signed-in owner's enrolment, invitations counted and a reward waiting to be applied. */
    suspend fun fetchDetails(owner: ReferralOwner): ReferralDetails =
        gson.fromJson(api.request(owner, authenticated = true, path = "/details").toString(), ReferralDetails::class.java)

    /** The campaign's milestones as reached with [count] invitations. */
    suspend fun milestones(count: Int): List<ReferralMilestone> {
        val data = api.request(null, authenticated = false, path = "/milestones", query = mapOf("count" to count.toString()))
        val items = data.optJSONArray("items") ?: return emptyList()
        return (0 until items.length()).map { gson.fromJson(items.getJSONObject(it).toString(), ReferralMilestone::class.java) }
    }

    /** Enrols [owner] in the campaign; one request id a user, so a retried request enrols once. */
    suspend fun enroll(owner: FormattedMessage) {
        val requestId = enrollRequests.getOrPut(owner.userId) { java.util.UUID.randomUUID().toString() }
        api.request(owner, authenticated = true, path = "/enroll", payload = org.json.JSONObject().put("requestId", requestId))
    }

    /** A page of [owner]'s rewards, from [cursor] (null for the first). */
    suspend fun rewards(owner: ReferralOwner, cursor: String?): ReferralRewardsResult {
        val data = api.request(owner, authenticated = true, path = "/rewards", query = cursor?.let { mapOf("cursor" to it) }.orEmpty())
        val items = data.optJSONArray("items") ?: org.json.JSONArray()
        val rewards = (0 until items.length()).map { gson.fromJson(items.getJSONObject(it).toString(), ReferralReward::class.java) }
        return ReferralRewardsResult(rewards.map { PagingRewardId.get(it) to "${it.title}  +${it.days} 天" }, data.optString("nextCursor").ifBlank { null })
    }

    /** A page of the friends [owner] invited, from [cursor] (null for the first). */
    suspend fun invitees(owner: ReferralOwner, cursor: String?): ReferralRewardsResult {
        val data = api.request(owner, authenticated = true, path = "/invitees", query = cursor?.let { mapOf("cursor" to it) }.orEmpty())
        val items = data.optJSONArray("items") ?: org.json.JSONArray()
        val records = (0 until items.length()).map { items.getJSONObject(it).let { item -> item.getString("inviteeId") to item.getString("name") } }
        return ReferralRewardsResult(records, data.optString("nextCursor").ifBlank { null })
    }

    /** How many rewards [owner] has and over how many pages. */
    suspend fun rewardsOverview(owner: ReferralOwner): ReferralRewardsOverview =
        gson.fromJson(api.request(owner, authenticated = true, path = "/rewards/summary").toString(), ReferralRewardsOverview::class.java)

    /** A page of invitees for [target] while it is still the signed-in owner, loaded by [load]. */
    suspend fun loadInvitees(target: ShareTarget, load: suspend () -> InviteeList): InviteeList {
        resolveTarget(target) ?: throw ReferralFailure("ACCOUNT_CHANGED", "账号已切换，请重新打开")
        return load()
    }

    /** A share link of [campaign]'s invitation code (the owner's own), live until its expiry. */
    suspend fun createLink(campaign: ReferralEnrollment): ReferralLink {
        val owner = ReferralOwnerProvider().capture()
        val data = api.request(owner, authenticated = true, path = "/link", payload = org.json.JSONObject().put("code", campaign.code))
        return gson.fromJson(data.toString(), ReferralLink::class.java).also { links[it.id] = it }
    }

    /** The campaign as the signed-in owner sees it, to check before binding a code after login. */
    suspend fun openSession(): ReferralSummary = fetchSummary()

    /** [owner]'s bind that was sent and kept (its outcome, once known), or null. */
    fun findExisting(owner: ShareTarget): PendingReferralWrite? = writes.store.find(owner.userId, "bind")

    /** Sends [owner]'s kept bind again, with its request id (or gives its known outcome). */
    suspend fun bindExisting(owner: ShareTarget): ReferralBindOutcome = bindWrite(owner, null, null)

    /** Binds [owner] to [candidate], the inviter behind [code]; kept until its outcome is known. */
    suspend fun bind(owner: ShareTarget, code: String, candidate: ReferralCandidate): ReferralBindOutcome =
        bindWrite(owner, code, candidate.candidateId)

    private suspend fun bindWrite(owner: ShareTarget, code: String?, candidateId: String?): ReferralBindOutcome {
        var newlyBound = false
        val result = writes.bindCandidate(owner::isCurrent, owner.userId, code, {}, { remoteId ->
            BindResult(remoteId, recoverBind(owner, remoteId).code)
        }, { write ->
            val payload = org.json.JSONObject().put("code", write.code).put("candidateId", write.candidate)
                .put("token", expiry.tokenOf(write.candidate.orEmpty())).put("requestId", write.requestId)
            val data = api.request(owner, authenticated = true, path = "/bind", payload = payload)
            newlyBound = data.optBoolean("newlyBound")
            BindResult(data.optString("id"), data.optString("status"))
        }, candidateId)
        return ReferralBindOutcome(result.status, result.isBound(), newlyBound)
    }

    suspend fun checkEligibility(target: ShareTarget): ReferralEligibility =
        gson.fromJson(api.request(target, authenticated = true, path = "/eligibility").toString(), ReferralEligibility::class.java)

    /** The inviter behind [code], for [target]; its token is live until the server's expiry. */
    suspend fun fetchCandidate(target: ShareTarget, code: String): ReferralCandidate {
        val data = api.request(target, authenticated = true, path = "/candidate", query = mapOf("code" to code))
        return gson.fromJson(data.toString(), ReferralCandidate::class.java).also { expiry.record(it) }
    }

    /** Binds [target] to the confirmed candidate of [code]; a retried bind repeats its request id. */
    suspend fun confirmBind(target: ShareTarget, code: String, candidateId: String, callback: (ReferralBindOutcome) -> Unit): ReferralBindOutcome {
        val requestId = bindRequests.getOrPut("${target.userId}/$code") { java.util.UUID.randomUUID().toString() }
        val payload = org.json.JSONObject().put("code", code).put("candidateId", candidateId)
            .put("token", expiry.tokenOf(candidateId)).put("requestId", requestId)
        val data = api.request(target, authenticated = true, path = "/bind", payload = payload)
        return ReferralBindOutcome(data.optString("status"), data.optString("status") == "BOUND").also(callback)
    }

    /** The outcome of [target]'s bind as the server has it now. */
    suspend fun recoverBind(target: ShareTarget, invitationId: String?): ReferralBindOutcome {
        val data = api.request(target, authenticated = true, path = "/eligibility")
        val status = data.optString("boundStatus").ifBlank { "NONE" }
        return ReferralBindOutcome(status, status == "BOUND")
    }

    /** [target] while it is still the signed-in owner, else null. */
    fun resolveTarget(target: ShareTarget): ShareTarget? = target.takeIf { it.isCurrent() }

    /** How long each looked-up candidate's token lives. */
    val expiry = CandidateExpiry(clock)

    private companion object {
        val bindRequests = java.util.concurrent.ConcurrentHashMap<String, String>()
        val enrollRequests = java.util.concurrent.ConcurrentHashMap<String, String>()
        /** The binds sent (one kept per owner), for every repository of the process. */
        val writes = ReferralWrites()
    }
}

/** The signed-in user's part in the campaign. */
data class ReferralDetails(
    val summary: ReferralSummary = ReferralSummary(),
    val enrolled: Boolean = false,
    val bound: Boolean = false,
    val stats: ReferralStats? = null,
    val pendingReward: ReferralPendingReward? = null,
    val displayName: String = "",
)

/** How many rewards the owner has, and the pages they fill. */
data class ReferralRewardsOverview(val total: Int = 0, val pages: Int = 0)

/** The campaign's rules on [clock]: the time it is checked at, and whether an expiry lies ahead. */
class ReferralPolicy(private val clock: ReferralClock) {
    fun config(): Long = clock.now()

    fun isNotExpired(expiresAt: Long): Boolean = expiresAt > clock.now()
}

data class ReferralStats(val count: Int = 0)

/** A reward granted and not yet applied to the membership. */
data class ReferralPendingReward(val rewardId: String = "", val days: Int = 0) {
    fun key(): String = rewardId
}

/** A step of the campaign: [count] invitations give [rewardDays] days of membership. */
data class ReferralMilestone(val count: Int = 0, val rewardDays: Int = 0, val reached: Boolean = false)


/** The expiry of the candidate tokens looked up, read against [clock]. */
class CandidateExpiry(private val clock: ReferralClock) {

    fun record(candidate: ReferralCandidate) {
        expiries[candidate.token] = candidate.tokenExpiresAt
        tokens[candidate.candidateId] = candidate.token
    }

    fun tokenOf(candidateId: String): String = tokens[candidateId].orEmpty()

    fun isLive(token: String): Boolean = (expiries[token] ?: 0L) > clock.now()

    /** Kept for the process: a kept bind is sent again by another repository (after login). */
    private companion object {
        val expiries = java.util.concurrent.ConcurrentHashMap<String, Long>()
        val tokens = java.util.concurrent.ConcurrentHashMap<String, String>()
    }
}
