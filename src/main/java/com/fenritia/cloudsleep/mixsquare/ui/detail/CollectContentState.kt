/*
 * Collects the view model's contentState, passing each value to DetailStateCollector(activity, 1).
 */
package com.fenritia.cloudsleep.mixsquare.ui.detail

internal suspend fun collectContentState(activity: MixSquareDetailActivity) {
    activity.viewModel.contentState.collect(DetailStateCollector(activity, 1))
}
