/*
 * Calls the companion playPreview for the activity with null and two zero longs, suspending until
 * done.
 */
package com.fenritia.cloudsleep.mixsquare.ui.detail

private suspend fun resumePlayPreview(activity: MixSquareDetailActivity) {
    MixSquareDetailActivity.playPreview(activity, null, 0L, 0L)
}
