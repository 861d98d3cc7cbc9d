package com.fenritia.cloudsleep.useraudio.ui

import android.annotation.SuppressLint
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.fenritia.cloudsleep.R
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Lifecycle-bound collection of the view model's flows while the view is at least started: state rendering with
 * sync-state transitions, remote list updates, a periodic refresh and the upload outbox of the current user.
 */
@SuppressLint("NotifyDataSetChanged")
@Suppress("DEPRECATION")
internal suspend fun UserAudioLibraryFragment.observeStateBlock() {
    // Child coroutines are cancelled when the view drops below STARTED and relaunched on return,
    // so every collector, including the endless ticker, runs only while started.
    viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        launch {
            viewModel.state.collect { s ->
                val outboxEmpty = outboxUploadingCount <= 0
                render(s, outboxEmpty) { dyn ->
                    when (dyn) {
                        SyncUiState.INITIAL_SYNCING -> {
                            // Actively syncing: reset the render timestamp, clear stale error/status text and show
                            // the toast.
                            firstRenderAt = -1L
                            isInitialLoad = true
                            binding.readTxtEr.visibility = View.GONE
                            binding.readTxtEr.alpha = 1f
                            binding.readTxtStatusInfo.visibility = View.GONE
                            binding.readTxtStatusInfo.alpha = 1f
                            updateSyncTopBar(SyncUiState.INITIAL_SYNCING, s.localAudios.size, showToast = true)
                        }
                        SyncUiState.IDLE -> {
                            // Before the sync has been initialized the top bar is updated silently.
                            if (hasInitializedSync) {
                                updateSyncTopBar(SyncUiState.IDLE, s.localAudios.size, showToast = true)
                                firstRenderAt = -1L
                            } else {
                                updateSyncTopBar(SyncUiState.IDLE, s.localAudios.size, showToast = false)
                            }
                        }
                        SyncUiState.ERROR -> {
                            updateSyncTopBar(SyncUiState.ERROR, s.localAudios.size, showToast = true)
                        }
                        else -> {
                        }
                    }
                    adapter.notifyDataSetChanged()

                    // A negative stamp marks the first render after INITIAL_SYNCING or an
                    // initialized IDLE reset it, so thumbnails are preloaded once per reset.
                    if (firstRenderAt < 0L) {
                        firstRenderAt = System.currentTimeMillis()
                        preloadThumbnails(s.localAudios)
                    }
                }
            }
        }
        launch {
            // Remote list changes redraw rows only after the first render has set the stamp.
            viewModel.remoteAudios.collect { _ ->
                if (firstRenderAt > 0L) adapter.notifyDataSetChanged()
            }
        }
        launch {
            // Redraws all rows every 60 seconds; the loop ends only through cancellation.
            kotlinx.coroutines.flow.flow {
                while (true) {
                    emit(System.currentTimeMillis())
                    kotlinx.coroutines.delay(60_000)
                }
            }.collect { _ ->
                adapter.notifyDataSetChanged()
            }
        }
        // Upload outbox of the current user; whether every item matches its meta baseline decides the upload hint.
        launch {
            // A blank uid counts as no user; distinctUntilChanged avoids resubscribing for the
            // same user, and flatMapLatest drops the previous user's outbox.
            viewModel.currentCacheUid
                .map { it?.ifBlank { null } }
                .distinctUntilChanged()
                .flatMapLatest { uid ->
                    uid?.let { outboxDao.outboxMetaItemsFlow(it) } ?: flowOf(emptyList())
                }
                .collect { items ->
                    val allMatch = items.isNotEmpty() && items.all { it.contentEquals() }
                    // Re-arms the hint once the outbox is empty or fully matched, so a later
                    // mismatch can remind again.
                    if (items.isEmpty() || allMatch) {
                         outboxSyncReminded = false
                    }
                    // Only a change in the match result goes further; outboxMetaMatch keeps the
                    // last one.
                    if (allMatch == outboxMetaMatch) return@collect
                    outboxMetaMatch = allMatch
                    // No upload hint while the initial load is running.
                    if (!allMatch && viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                        !outboxSyncReminded && !isInitialLoad) {
                        outboxSyncReminded = true
                        toast(requireActivity().getString(R.string.toastTxtUploadInProgress), 2)
                    }
                }
        }
    }
}
