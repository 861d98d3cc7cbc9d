package com.fenritia.cloudsleep.referral

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The reward sheet's state: the pages the server holds, the rewards loaded, whether more follow, the last failure. */
data class ReferralRewardsState(
    val pages: Int = 0,
    val rewards: List<String> = emptyList(),
    val hasMore: Boolean = true,
    val error: Throwable? = null,
)

/**
 * Loads the owner's rewards for the reward sheet a page at a time ([ReferralRewardsLoad]): each load is
 * numbered by [generation], and only the latest one of a sheet still open lands ([isCurrentRequest]).
 */
class ReferralRewardsPresenter(
    private val host: ReferralSheets,
    private val sheet: ReferralSheet,
    private val scope: CoroutineScope,
    private val render: (ReferralRewardsState) -> Unit,
) {
    var state = ReferralRewardsState()
        private set
    var pager = PageState()
        private set
    var generation = 0
    var job: Job? = null
    private val valid = RewardsValid(sheet)

    /** Starts over from the first page; gives what the server says of all the pages. */
    suspend fun fetchFirstPage(): ReferralRewardsOverview {
        pager = PageState()
        return host.repository.rewardsOverview(sheet.auth)
    }

    suspend fun fetchPage(cursor: String?): ReferralRewardsResult = host.fetchRewards(sheet, cursor)

    fun updateState(state: ReferralRewardsState) {
        this.state = state
        render(state)
    }

    /** Loads the rewards again from the first page. */
    fun refresh() = load(first = true)

    /** Loads the next page, unless one is loading or none is left. */
    fun loadMore() {
        if (job?.isActive != true && state.hasMore) load(first = false)
    }

    private fun load(first: Boolean) {
        val request = ++generation
        job?.cancel()
        job = scope.launch { ReferralRewardsLoad(first, this@ReferralRewardsPresenter, request)() }
    }

    companion object {
        /** Whether [request] is [presenter]'s latest load and its sheet is still open for its owner. */
        fun isCurrentRequest(request: Int, presenter: ReferralRewardsPresenter): Boolean =
            request == presenter.generation && presenter.valid()
    }
}
