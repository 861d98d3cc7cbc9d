/*
 * Runs one referral refresh for an owner and request number, and writes the results into the
 * presenter's state. It fetches the summary, fetches details only when both checks pass, merges
 * the summaries and publishes the state. It then syncs membership when a new pending reward
 * appears and loads milestones for the referral count. After each suspending call it checks that
 * the request is still current, so a superseded request stops writing.
 */
package com.fenritia.cloudsleep.referral

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class ReferralPresenterRefresh(
    private val presenter: ReferralPresenter,
    private val currentOwner: ReferralOwner,
    private val request: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val fresh = presenter.repository.fetchSummary()
            // Details are fetched only for an eligible owner whose fresh summary is active;
            // otherwise details stays null.
            val details = if (presenter.isEligible(currentOwner) &&
                ReferralCodeValidator.isActive(fresh, presenter.repository.clock.now())
            ) {
                presenter.repository.fetchDetails(currentOwner)
            } else {
                null
            }
            // A newer request or a changed owner makes this result stale, so it returns before any
            // state is written, though the finally block still runs.
            if (!ReferralPresenter.isCurrentRequest(request, presenter, currentOwner)) {
                return
            }
            // Keeps the preferred summary, with the code taken from the fresh fetch.
            val summary = listOfNotNull(presenter.state.summary, fresh, details?.summary)
                .maxWith(SummaryComparator(SummaryRank()))
                .copy(code = fresh.code)
            // The fields left out here, such as isRefreshing, error and milestones, take their
            // ReferralUiState defaults, because a new state is built instead of copied.
            presenter.state = ReferralUiState(
                summary = summary,
                details = details,
                isLoading = false,
                refreshedAt = presenter.repository.clock.now(),
            )
            presenter.onStateChanged(presenter.state)

            val rewardKey = details?.pendingReward?.key()
            // Comparing against lastRewardKey stops a reward that was already synced from
            // triggering another membership refresh.
            if (rewardKey != null && rewardKey != presenter.lastRewardKey &&
                ReferralPresenter.isCurrentRequest(request, presenter, currentOwner) &&
                presenter.isEligible(currentOwner)
            ) {
                try {
                    presenter.syncMembership()
                    if (ReferralPresenter.isCurrentRequest(request, presenter, currentOwner)) {
                        // The key is recorded only if the request is still current after the sync.
                        presenter.lastRewardKey = rewardKey
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A failed sync leaves the reward key unrecorded, so it is tried again.
                }
            }

            // The details count wins when present; for example, details count 5 with summary count
            // 3 gives 5, and null details falls back to the summary's count.
            val count = details?.stats?.count ?: summary.count
            if (ReferralPresenter.isCurrentRequest(request, presenter, currentOwner) && summary.rewardsEnabled &&
                count != null && ReferralCodeValidator.isActive(summary, presenter.repository.clock.now())
            ) {
                val milestones = try {
                    presenter.repository.milestones(count)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A failed milestone lookup stores null milestones instead of failing the
                    // whole refresh.
                    null
                }
                if (ReferralPresenter.isCurrentRequest(request, presenter, currentOwner)) {
                    presenter.state = presenter.state.copy(milestones = milestones)
                    presenter.onStateChanged(presenter.state)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failure keeps the previous summary and details but clears milestones and the
            // loading flags, and stores the exception.
            if (ReferralPresenter.isCurrentRequest(request, presenter, currentOwner)) {
                presenter.state = presenter.state.copy(
                    milestones = null,
                    isLoading = false,
                    isRefreshing = false,
                    error = e,
                )
                presenter.onStateChanged(presenter.state)
            }
        } finally {
            // Clears the pending refresh once the latest request has finished.
            if (request == presenter.latestRequest && presenter.refreshPending && presenter.isStarted) {
                presenter.refreshPending = false
                presenter.refreshWaiter = null
                presenter.setRefreshing(false)
            }
        }
    }
}
