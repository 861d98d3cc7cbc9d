package com.fenritia.cloudsleep.referral

import com.fenritia.cloudsleep.utils.UserSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** What the referral screen shows. */
interface ReferralScreen

data class ReferralUiState(
    val summary: ReferralSummary? = null,
    val details: ReferralDetails? = null,
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val refreshedAt: Long = 0L,
    val milestones: List<ReferralMilestone>? = null,
    val error: Throwable? = null,
) : ReferralScreen

/** Ranks a summary by how much it tells: a running campaign first, then one with a code, then the later expiry. */
class SummaryRank : (ReferralSummary) -> Long {
    override fun invoke(summary: ReferralSummary): Long =
        (if (summary.enabled) 4L else 0L) + (if (summary.code != null) 2L else 0L) + (if (summary.count != null) 1L else 0L)
}

class SummaryComparator(private val rank: SummaryRank) : Comparator<ReferralSummary> {
    override fun compare(a: ReferralSummary, b: ReferralSummary): Int =
        compareValuesBy(a, b, rank, ReferralSummary::expiresAt)
}

/**
 * Loads the referral screen's state for the owner that [ownerProvider] captures: each refresh is a
 * numbered request ([ReferralPresenterRefresh]) whose result only lands while it is the latest one
 * and its owner is still signed in.
 */
class ReferralPresenter(
    val repository: ReferralRepository,
    private val scope: CoroutineScope,
    ownerProvider: ReferralOwnerProvider,
    private val render: (ReferralScreen) -> Unit,
) {
    private val captureOwner = ReferralPresenterCapture(ownerProvider)
    var state = ReferralUiState()
    var lastRewardKey: String? = null
    var latestRequest = 0
    var refreshPending = false
    var isStarted = false
    var refreshWaiter: Job? = null

    fun onStateChanged(state: ReferralUiState) = render(state)

    /** Only a signed-in owner takes part; a guest sees the campaign's summary. */
    fun isEligible(owner: ReferralOwner): Boolean = owner.isCurrent()

    fun start() {
        isStarted = true
        refresh()
    }

    fun stop() {
        isStarted = false
    }

    fun refresh() {
        val request = ++latestRequest
        refreshPending = true
        refreshWaiter = scope.launch { ReferralPresenterRefresh(this@ReferralPresenter, captureOwner(), request)(this) }
    }

    fun setRefreshing(refreshing: Boolean) {
        state = state.copy(isRefreshing = refreshing)
        onStateChanged(state)
    }

    /** Shows the loading state and, when asked to load, refreshes. */
    fun setLoading(loading: Boolean) {
        state = state.copy(isLoading = loading)
        onStateChanged(state)
        if (loading) refresh()
    }

    /** Whether [owner] still needs enrolling: a signed-in owner who has not enrolled (or a recovery of one). */
    fun ensureEnrolled(owner: ReferralOwner, recovering: Boolean): Boolean {
        if (!isEligible(owner)) throw ReferralFailure("NOT_ELIGIBLE", "请先登录")
        return recovering || state.details?.enrolled != true
    }

    /** [owner]'s page for a sheet: their invitation code and the name a poster shows. */
    suspend fun fetchPage(owner: ReferralOwner): ReferralPage =
        repository.fetchDetails(owner).let { ReferralPage(it.summary.code.orEmpty(), it.displayName) }

    /** The membership follows a granted reward: the entitlement is fetched again. */
    suspend fun syncMembership() = ReferralPresenterMembershipSync()()

    companion object {
        /** Whether [request] is the latest one of a started screen and [owner] is still who is signed in (or still a guest). */
        fun isCurrentRequest(request: Int, presenter: ReferralPresenter, owner: ReferralOwner): Boolean =
            request == presenter.latestRequest && presenter.isStarted &&
                (owner.isCurrent() || owner.token.isBlank() && UserSession.accessToken().isBlank())
    }
}
