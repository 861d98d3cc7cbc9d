/*
 * Implements a no-argument callback whose action is chosen by mode, with each branch reading state
 * from the given MainActivity. Mode 3 cross-fades the welcome overlay into the main container and
 * hands it a mode-4 callback. Mode 4 marks the app visible, shows the swipe tip once, offers the
 * notification permission dialog once, and may start playback on a cold start. The dialog's two
 * callbacks are modes 5 and 6. Mode 2 builds a MixtureAudioInfo from the current tracks and
 * volumes and opens the audio setting view. The remaining modes reload sounds, launch the
 * countdown, save or restore audio settings, or re-enable main clicks.
 */
package com.fenritia.cloudsleep.main

import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.google.gson.Gson
import com.tellalor.net.time.IntervalCallback
import com.fenritia.cloudsleep.App
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.counterdown.CounterDownActivity
import com.fenritia.cloudsleep.main.scene.SceneFragment
import com.fenritia.cloudsleep.models.AudioMapping
import com.fenritia.cloudsleep.models.MixtureAudioInfo
import com.fenritia.cloudsleep.player.MixingState
import com.fenritia.cloudsleep.utils.CommonDialogLauncher
import com.fenritia.cloudsleep.utils.ViewEffectsHelper
import com.fenritia.cloudsleep.utils.permissionmanager.PermissionType
import app.permission.PermissionManager
import com.fenritia.cloudsleep.utils.ToastUtils as ToastHelper

/**
 * Callbacks of [MainActivity] selected by [mode]: loading sounds, opening the countdown,
 * custom mixtures, startup after the welcome overlay, the notification permission dialog
 * and the audio setting view.
 */
class MainStartupLambda(val activity: MainActivity, val mode: Int) : () -> Unit {

    override fun invoke() {
        when (mode) {
            0 -> {
                // Pushes the repository's audio items into the shared sounds view model; when the
                // repository is null, null is passed instead.
                val viewModel = activity.soundsSharedViewModel
                val soundsRepository = activity.soundsRepository
                viewModel.updateAudioItems(soundsRepository?.getAudioItems())
            }
            1 -> activity.counterDownLauncher.launch(Intent(activity, CounterDownActivity::class.java))
            2 -> {
                // Custom mixing is offered only when the current fragment sits at index 1 or 2 of
                // the fragment list. At any other index, including -1 when it is not in the list,
                // nothing happens.
                val currentIndex = activity.fragments.indexOf(activity.currentFragment)
                if (currentIndex == 1 || currentIndex == 2) {
                    // Outside the MIXING state, a toast refuses the request instead of opening the
                    // settings.
                    if (activity.soundsSharedViewModel.uiState.value.mixingState != MixingState.MIXING) {
                        val message = activity.getString(R.string.cant_custom_mixture)
                        ToastHelper.showShort(message)
                    } else {
                        val currentTracks = activity.soundsSharedViewModel.trackFlow.value
                        val volumes = activity.soundsSharedViewModel.trackVolumesFlow.value
                        val playerState = activity.soundsSharedViewModel.uiState.value
                        val presenter = activity.presenter as MainPresenter

                        var mixtureInfo: MixtureAudioInfo? = null

                        if (currentTracks.isNotEmpty()) {
                            Log.d(
                                "MainPresenter",
                                "generateCurrentSoundsMixtureAudioInfo - currentTracks size: " + currentTracks.size
                            )
                            currentTracks.forEachIndexed { index, item ->
                                Log.d("MainPresenter", "  Track $index: audioId=${item.audioId}, name='${item.name}'")
                            }

                            // Audio ids become strings in a set, so two tracks with the same id
                            // count only once here.
                            val uniqueAudioIds = currentTracks.map { it.audioId.toString() }.toSet()

                            // Ids are sorted numerically through toIntOrNull, so ids 2, 10 and 3
                            // join as "2-3-10" rather than in string order; ids that are not
                            // numbers sort before the numeric ones.
                            val uniqueAudioIdsList = uniqueAudioIds.sortedBy { it.toIntOrNull() }
                                .joinToString("-") { it }

                            // Every track keeps its own mapping, duplicates included. A track
                            // whose id has no recorded volume gets 1.0, and the volume is stored
                            // as a string such as "0.5".
                            val audioMappings = currentTracks.map { item ->
                                val volume = volumes[item.audioId.toString()] ?: 1.0f
                                AudioMapping(item.audioId, volume.toString())
                            }

                            // The per-track mappings are serialised to JSON with Gson and passed
                            // to the MixtureAudioInfo constructor.
                            val volumesJson = Gson().toJson(audioMappings) ?: ""

                            // Looks up each track in the repository; an entry is null when the
                            // repository is missing or the id is not found.
                            val uniqueMixBeanList = currentTracks.map { audioItem ->
                                presenter.soundsRepository?.findAudioItem(audioItem.audioId)
                            }

                            val mixtureAudioIds = uniqueMixBeanList.sortedBy { it?.audioId }
                                .joinToString("、") { it?.audioId.toString() }

                            val mixName = presenter.buildMixName(playerState)

                            mixtureInfo = MixtureAudioInfo(
                                mixName,
                                mixtureAudioIds,
                                uniqueAudioIdsList,
                                volumesJson,
                                System.currentTimeMillis(),
                                ""
                            )
                            // Only tracks found in the repository go into uniqueMixBeanList, so
                            // its size can be smaller than the track count.
                            mixtureInfo.uniqueMixBeanList = uniqueMixBeanList.filterNotNull().toMutableList()
                            mixtureInfo.audioMapping = audioMappings.toMutableList()
                            mixtureInfo.isPlaying = playerState.isPlaying

                            Log.d(
                                "MainPresenter",
                                "generateCurrentSoundsMixtureAudioInfo - created MixtureAudioInfo with uniqueMixBeanList size: "
                                        + mixtureInfo.uniqueMixBeanList.size
                            )
                        }

                        // The track list is read again here, so the settings open only if tracks
                        // are still present; otherwise the same refusal toast as above is shown.
                        if (mixtureInfo != null && activity.soundsSharedViewModel.trackFlow.value.isNotEmpty()) {
                            activity.showAudioSettings(mixtureInfo, currentIndex)
                        } else {
                            val message = activity.getString(R.string.cant_custom_mixture)
                            ToastHelper.showShort(message)
                        }
                    }
                }
            }
            3 -> {
                val binding = activity.binding
                val welcomeOverlay = binding.welcomeOverlayView
                val mainContainer = binding.mainContainer
                // A mode-4 instance on the same activity is wrapped in IntervalCallback and given
                // to the cross-fade as its callback.
                val onFinished = MainStartupLambda(activity, 4)
                ViewEffectsHelper.crossFadeViews(
                    welcomeOverlay,
                    mainContainer,
                    500L,
                    IntervalCallback(1, welcomeOverlay, onFinished)
                )
            }
            4 -> {
                App.visible = true

                // Show the swipe tip once
                if (!ViewEffectsHelper.getBooleanSetting("key_is_swipe_change_scene_tip_showed", false)) {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.swipe_change_scene_tip),
                        Toast.LENGTH_LONG
                    ).show()
                    // The flag is stored right after the toast is shown, so later startups skip
                    // the tip.
                    ViewEffectsHelper.defaultMMKV.encode("key_is_swipe_change_scene_tip_showed", true)
                }

                val presenter = activity.presenter as MainPresenter

                // Ask for notification permission once
                PermissionManager.getInstance()
                val type = PermissionType.NOTIFICATION
                // The dialog logic runs only when the permission type reports it is required; the
                // persisted flag then limits the dialog to a single offer.
                if (type.isRequired) {
                    if (ViewEffectsHelper.getBooleanSetting("key_is_request_notification_permission", false)) {
                        // Already requested before, skip showing dialog
                        Log.d("MainPresenter", "Notification permission already requested, skipping dialog")
                    } else {
                        val view = presenter.view as MainActivity?
                        if (view != null) {
                            PermissionManager.getInstance()
                            // Both outcomes set the persisted flag, so whether the permission was
                            // missing or already granted, this check is not repeated on a later
                            // startup.
                            if (type.isRequired && !PermissionManager.hasPermission(view, type)) {
                                // First time - mark as requested and show permission dialog
                                ViewEffectsHelper.defaultMMKV.encode("key_is_request_notification_permission", true)
                                Log.d("MainPresenter", "Showing notification permission dialog for initial request")
                                // The two callbacks run modes 5 and 6: mode 5 requests the
                                // permission and mode 6 only logs.
                                CommonDialogLauncher.showConfirmDialog(
                                    view.supportFragmentManager,
                                    view.getString(R.string.permission_notification_title),
                                    view.getString(R.string.permission_notification_message),
                                    view.getString(R.string.go_to_set),
                                    MainStartupLambda(view, 5),
                                    MainStartupLambda(view, 6)
                                )
                            } else {
                                // Permission already granted, mark as requested to avoid future dialogs
                                ViewEffectsHelper.defaultMMKV.encode("key_is_request_notification_permission", true)
                                Log.d("MainPresenter", "Notification permission already granted, mark as requested")
                            }
                        }
                    }
                }

                // Check if we need to auto-play
                if (ViewEffectsHelper.defaultMMKV.decodeBool("key_is_auto_play_audio", false) && App.isColdStart) {
                    // Get the first fragment (scene fragment) and trigger playback
                    val sceneFragment = activity.fragments.getOrNull(0) as? SceneFragment
                    // Clearing isColdStart after toggling limits auto-play to once per cold start,
                    // and only when fragment 0 is a SceneFragment; otherwise the flag stays set.
                    if (sceneFragment != null && App.isColdStart) {
                        // Call the scene fragment's toggle play method
                        sceneFragment.togglePlayback()
                        App.isColdStart = false
                    }
                }
            }
            5 -> {
                val presenter = activity.presenter as MainPresenter
                Log.d("MainPresenter", "Notification permission dialog confirmed, requesting permission")
                val view = presenter.view as MainActivity?
                if (view != null) {
                    // The request is made only when the activity exposes a permission launcher,
                    // and view.permissionHandler is passed along with it.
                    val permissionLauncher = view.permissionLauncher
                    if (permissionLauncher != null) {
                        PermissionManager.getInstance().requestPermission(
                            permissionLauncher,
                            PermissionType.NOTIFICATION,
                            view.permissionHandler
                        )
                    }
                }
            }
            6 -> {
                activity.presenter
                Log.d("MainPresenter", "Notification permission dialog declined")
            }
            // Saving reuses a click on the setting view's save button, so it follows the same path
            // as a user tap; nothing happens when the button is null.
            7 -> activity.binding.customAudioSettingView.audioSettingSaveBtn?.performClick()
            8 -> activity.binding.customAudioSettingView.restoreSnapshot()
            // Mode 9 and every unlisted mode both re-enable clicks on the main view.
            9 -> activity.setMainClickable(true)
            else -> activity.setMainClickable(true)
        }
    }
}
