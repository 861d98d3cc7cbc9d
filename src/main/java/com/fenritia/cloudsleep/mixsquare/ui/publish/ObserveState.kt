/*
 * Feeds audio items to showAudios and upload state to render in parallel while started, cancels
 * both on stop, restarts them on start, and suspends until destroyed.
 */
package com.fenritia.cloudsleep.mixsquare.ui.publish

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch

suspend fun MixSquarePublishActivity.observeState() {
  repeatOnLifecycle(Lifecycle.State.STARTED) {
    launch { viewModel().audioItems.collect(::showAudios) }
    launch { viewModel().uploadState.collect(::render) }
  }
}
