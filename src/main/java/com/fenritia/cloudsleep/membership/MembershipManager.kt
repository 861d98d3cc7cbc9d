package com.fenritia.cloudsleep.membership

import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.utils.UserSession
import com.google.gson.Gson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.ConcurrentHashMap

/**
 * The signed-in user's membership: the entitlement the server last gave (kept per account, so
 * another account or a guest reads as free), the checks the gates make on it, and the membership
 * API (products, orders, renewal, gift popup). Only the server's answer makes a member.
 */
object MembershipManager {

    val repository = MembershipRepository()

    /** The last entitlement the server gave the signed-in account, stored with its owner. */
    object EntitlementStore {
        private const val KEY_JSON = "key_membership_entitlement_json"
        private const val KEY_OWNER = "key_membership_entitlement_owner"
        private val gson = Gson()
        internal val flow = MutableStateFlow(MembershipEntitlement())
        private var loaded = false

        /** The current account's entitlement; free for a guest or a stored answer of another account. */
        @Synchronized
        fun current(): MembershipEntitlement {
            if (!loaded) {
                loaded = true
                flow.value = UserSession.getString(KEY_JSON, null)
                    ?.let { runCatching { gson.fromJson(it, MembershipEntitlement::class.java) }.getOrNull() }
                    ?: MembershipEntitlement()
            }
            val owner = UserSession.getString(KEY_OWNER, "").orEmpty()
            if (owner.isBlank() || owner != UserSession.getUserId()) flow.value = MembershipEntitlement()
            return flow.value
        }

        @Synchronized
        fun save(entitlement: MembershipEntitlement) {
            loaded = true
            UserSession.saveString(KEY_JSON, gson.toJson(entitlement))
            UserSession.saveString(KEY_OWNER, UserSession.getUserId())
            flow.value = entitlement
        }
    }

    val entitlementStore = EntitlementStore

    /** Each entitlement the server gives; the same flow under the names its collectors use. */
    val entitlementState: StateFlow<MembershipEntitlement> = EntitlementStore.flow.asStateFlow()
    val entitlementFlow: StateFlow<MembershipEntitlement> get() = entitlementState
    val entitlements: StateFlow<MembershipEntitlement> get() = entitlementState
    val membershipState: StateFlow<MembershipEntitlement> get() = entitlementState
    val state: StateFlow<MembershipEntitlement> get() = entitlementState

    suspend fun fetchProducts(): MembershipProductsResponse = RefreshProductsRequest()

    /** Asks the server for the entitlement and stores it. */
    suspend fun fetchEntitlement(): MembershipEntitlement = RefreshStatusRequest().also { EntitlementStore.save(it) }

    suspend fun refresh(): MembershipEntitlement = fetchEntitlement()

    suspend fun refreshEntitlement(): MembershipEntitlement = fetchEntitlement()

    /** Cancels auto-renew on the server; the entitlement it answers is stored and returned. */
    suspend fun cancelAutoRenew(): MembershipEntitlement =
        CancelAutoRenewRequest().entitlement.also { EntitlementStore.save(it) }

    /** The orders created in this run, by id, with the outcome the app learned of each. */
    val orders = ConcurrentHashMap<String, MembershipOrder>()

    /** Creates an order on the server; the new order is kept in [orders]. */
    suspend fun createOrder(productId: String, channel: String): MembershipApiResponse<MembershipOrderResponse> =
        repository.createOrder(productId, channel).also { response ->
            response.body?.order?.takeIf { response.code == 200 && it.orderId.isNotBlank() }?.let { orders[it.orderId] = it }
        }

    /** The order as the server has it now; an entitlement that comes with it is stored. */
    suspend fun fetchOrder(orderId: String): MembershipApiResponse<MembershipOrderResponse> =
        repository.fetchOrder(orderId).also { response ->
            response.body?.entitlement?.takeIf { response.code == 200 }?.let { EntitlementStore.save(it) }
        }

    /** The stored entitlement, for screens to show before or without an answer. */
    fun fallbackSnapshot(): MembershipEntitlement = EntitlementStore.current()

    /** A paid tier that is lifetime or not yet expired by the server's clock (the device's when none). */
    fun isEntitlementValid(entitlement: MembershipEntitlement): Boolean {
        if (entitlement.tier != "pro" && entitlement.tier != "lifetime") return false
        if (entitlement.tier == "lifetime" || entitlement.isLifetime) return true
        val expiresAt = entitlement.expiresAt ?: return false
        return expiresAt > maxOf(entitlement.serverTimeMs ?: 0L, System.currentTimeMillis())
    }

    fun isMember(): Boolean = isEntitlementValid(EntitlementStore.current())

    /** Whether [entitlement] is valid and grants [feature] (a MembershipFeatures field name). */
    fun isFeatureEnabled(feature: String, entitlement: MembershipEntitlement): Boolean {
        if (!isEntitlementValid(entitlement)) return false
        val f = entitlement.features
        val flag = when (feature) {
            "fullSleepReport" -> f.fullSleepReport
            "detailedSleepRecords" -> f.detailedSleepRecords
            "trendReports" -> f.trendReports
            "sleepStageChart" -> f.sleepStageChart
            "sleepEventDetails" -> f.sleepEventDetails
            "recordingPlayback" -> f.recordingPlayback
            "advancedMixing" -> f.advancedMixing
            "favoritesAndRecent" -> f.favoritesAndRecent
            "allAudioLibrary" -> f.allAudioLibrary
            "customMonitoringReminder" -> f.customMonitoringReminder
            "adFree" -> f.adFree
            "iosHealthSync" -> f.iosHealthSync
            "lifetimeHistoryReport" -> f.lifetimeHistoryReport
            "newFeaturePriority" -> f.newFeaturePriority
            else -> null
        }
        return flag == true
    }

    fun hasFeature(feature: String): Boolean = isFeatureEnabled(feature, EntitlementStore.current())

    /**
     * The sounds shipped in the app (audio/...) are free, and so is the account's own audio (a user's
     * sound cached under this account, "user-<id>"): it uploaded them within its quota. Any other
     * catalogue sound needs the full audio library.
     */
    fun isAudioLocked(audio: AudioItemBean): Boolean =
        !audio.appUri.startsWith("audio/") && !isOwnAudio(audio) && !hasFeature("allAudioLibrary")

    private fun isOwnAudio(audio: AudioItemBean) = audio.originType == com.fenritia.cloudsleep.models.AudioOrigin.USER &&
        UserSession.isLoggedIn() && audio.ownerCacheScope == "user-${UserSession.currentUserId()}"

    fun isLocked(audio: AudioItemBean): Boolean = isAudioLocked(audio)

    fun isLockedForCurrentMember(audio: AudioItemBean): Boolean = isAudioLocked(audio)
}
