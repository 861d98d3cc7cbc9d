/*
 * Runs one paging request for referral rewards against a presenter. It keeps the pages from a
 * fresh first-page fetch or the current ones, fetches the page at the pager's cursor, appends it,
 * and publishes a new state. A request number is checked after each suspension, so a newer load
 * can supersede this one.
 */
package com.fenritia.cloudsleep.referral

import java.util.concurrent.CancellationException

internal class ReferralRewardsLoad(
    private val first: Boolean,
    private val presenter: ReferralRewardsPresenter,
    private val request: Int
) {
    suspend operator fun invoke() {
        try {
            val preserved = if (first) {
                presenter.fetchFirstPage().pages
            } else {
                presenter.state.pages
            }
            // A newer request may have started while suspended; drop stale results.
            if (!ReferralRewardsPresenter.isCurrentRequest(request, presenter)) return
            val fromNetwork = presenter.fetchPage(presenter.pager.cursor)
            if (!ReferralRewardsPresenter.isCurrentRequest(request, presenter)) return
            presenter.pager.append(fromNetwork)
            presenter.updateState(
                ReferralRewardsState(
                    pages = preserved,
                    rewards = presenter.pager.rewards.values.toList(),
                    hasMore = presenter.pager.hasMore
                )
            )
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being reported as a
            // load error.
            throw error
        } catch (error: Exception) {
            // A superseded request drops its error; otherwise the existing state is kept, paging
            // stops and the error is stored.
            if (ReferralRewardsPresenter.isCurrentRequest(request, presenter)) {
                presenter.updateState(presenter.state.copy(hasMore = false, error = error))
            }
        }
    }
}
