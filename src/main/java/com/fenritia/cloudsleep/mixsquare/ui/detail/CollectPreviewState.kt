/*
 * Collects MixSquarePreviewRepositoryHolder's state into DetailStateCollector(activity, 3),
 * suspending while the flow emits or until the coroutine is cancelled.
 */
package com.fenritia.cloudsleep.mixsquare.ui.detail

import com.fenritia.cloudsleep.mixsquare.preview.MixSquarePreviewRepositoryHolder

internal suspend fun collectPreviewState(activity: MixSquareDetailActivity) {
    MixSquarePreviewRepositoryHolder.state.collect(DetailStateCollector(activity, 3))
}
