/*
 * Calls the companion playFull for the activity with null and 0L, suspending until it returns.
 */
package com.fenritia.cloudsleep.mixsquare.ui.detail

private suspend fun resumePlayFull(activity: MixSquareDetailActivity) {
    MixSquareDetailActivity.playFull(activity, null, 0L)
}
