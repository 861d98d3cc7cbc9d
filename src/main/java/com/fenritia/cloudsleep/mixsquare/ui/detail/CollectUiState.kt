/*
 * Collects the view model's uiState, passing each value to DetailStateCollector(activity, 0).
 */
package com.fenritia.cloudsleep.mixsquare.ui.detail

internal suspend fun collectUiState(activity: MixSquareDetailActivity) {
    activity.viewModel.uiState.collect(DetailStateCollector(activity, 0))
}
