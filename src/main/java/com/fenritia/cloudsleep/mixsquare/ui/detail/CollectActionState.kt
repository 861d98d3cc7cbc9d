/*
 * Collects the view model's actionState, passing each value to DetailStateCollector(activity, 4).
 */
package com.fenritia.cloudsleep.mixsquare.ui.detail

internal suspend fun collectActionState(activity: MixSquareDetailActivity) {
    activity.viewModel.actionState.collect(DetailStateCollector(activity, 4))
}
