/*
 * Loads the membership products into the activity: it shows a loading state, fetches the product
 * payload, filters and sorts the offers, keeps or picks a selection, renders them, and records
 * either a content or a failure page state. uiState is set at the start and in each branch, and
 * the final copy only clears the loading flag on whichever phase the branch set.
 */
package com.fenritia.cloudsleep.membership

import androidx.core.view.isVisible
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun MembershipActivity.loadProductsBody(
    loadingState: MembershipPageState
) {
    uiState = loadingState
    failureState.setActionLoading(true)
    // A page already in the failure phase keeps its failure view while retrying; only other phases
    // switch back to the scrolling content.
    if (uiState.phase != MembershipPagePhase.FAILURE) {
        membershipScroll.isVisible = true
        failureState.isVisible = false
    }
    setErrorText("")
    // Skeleton cards appear only when nothing is loaded yet, so products from an earlier load stay
    // on screen during a refresh.
    if (products.isEmpty()) {
        showSkeletonCards()
    }
    applyLoadingState(loading = true)

    runCatching { MembershipManager.fetchProducts() }
        .onSuccess { payload ->
            renewalButton.isVisible = payload.subscriptionManagementVisible
            products = payload.products
                .filter {
                    // A product is kept only if it is available, does not auto-renew and passes at
                    // least one of the four rule checks; the kept products are then sorted by
                    // rank, with sortOrder breaking ties.
                    it.available && !it.autoRenew &&
                        (productRules.w(it) || productRules.x(it) || productRules.t(it) || productRules.u(it))
                }
                .sortedWith(compareBy({ product -> productSortRank(product) }, { product -> product.sortOrder }))
            // Keep the current selection if it is still offered, otherwise pick a default.
            if (selectedProductId !in products.map { product -> product.productId }) {
                // The first product passing u wins, then the first passing t, then simply the
                // first product; an empty list leaves an empty id.
                selectedProductId = products.firstOrNull { product -> productRules.u(product) }?.productId
                    ?: products.firstOrNull { product -> productRules.t(product) }?.productId
                    ?: products.firstOrNull()?.productId
                    ?: ""
            }
            renderProducts()
            runCatching { MembershipManager.fetchEntitlement() }
            uiState = MembershipPageState(
                phase = MembershipPagePhase.CONTENT,
                products = products,
                entitlement = payload.entitlement.takeIf { is_valid ->
                    MembershipManager.isEntitlementValid(is_valid)
                },
            )
            membershipScroll.isVisible = true
            failureState.isVisible = false
            checkoutBar.isVisible = true
        }
        .onFailure {
            // Cancellation is rethrown so it never becomes a failure page, and the cleanup below
            // is then skipped.
            if (it is CancellationException) throw it
            // A failed refresh keeps any products already shown; only an empty list clears the
            // group.
            if (products.isEmpty()) {
                productGroup.removeAllViews()
            }
            // The entitlement comes from the manager's current state and is kept only when valid.
            uiState = MembershipPageState(
                phase = MembershipPagePhase.FAILURE,
                entitlement = MembershipManager.entitlementState.value.takeIf { is_valid ->
                    MembershipManager.isEntitlementValid(is_valid)
                },
                failureReason = if (!isNetworkAvailable()) {
                    MembershipFailureReason.OFFLINE
                } else {
                    MembershipFailureReason.LOAD_FAILED
                },
            )
            showFailure(offline = !isNetworkAvailable(), isError = false)
        }

    // Reached after either branch, so loading is cleared unless the coroutine was cancelled.
    loadingProducts = false
    uiState = uiState.copy(loading = false)
    failureState.setActionLoading(false)
    applyLoadingState(loading = false)
}
