/*
 * Handles the save (flag 0) and update (flag 1) actions of MainActivity's custom audio setting
 * panel. On a scene page, save stores the info in the SceneFragment and hides the panel, and
 * update launches CustomSettingSceneUpdate in a coroutine. Elsewhere, save asks MainPresenter
 * whether the playing tracks already form a liked mix. If so, it rebuilds that mix, pushes it to
 * the like manager and swaps it into the presenter's LikeViewState. If not, it opens the collect
 * panel over a blur view with a copy of the info and disables clicks on the main activity.
 */
package com.fenritia.cloudsleep.main

import android.view.View
import androidx.core.content.ContextCompat
import com.fenritia.cloudsleep.database.audio.MixAudio
import com.fenritia.cloudsleep.database.audio.MixAudioOrigin
import com.fenritia.cloudsleep.databinding.ActivityMainBinding
import com.fenritia.cloudsleep.main.like.OfficialMixAudioCache
import com.fenritia.cloudsleep.main.scene.SceneFragment
import com.fenritia.cloudsleep.models.MixtureAudioInfo
import com.fenritia.cloudsleep.utils.setupBlurView
import launcher.CoroutineLauncher

/**
 * Used as a plain function value taking the edited mix info, which may be null, and an action
 * flag; flags other than 0 and 1 do nothing.
 */
class CustomSettingCallback(
    val activity: MainActivity,
    val binding: ActivityMainBinding
) : (MixtureAudioInfo?, Int) -> Unit {
    override fun invoke(info: MixtureAudioInfo?, flag: Int) {
        when (flag) {
            // 保存
            0 -> {
                // 场景页：保存到场景并关闭设置面板
                val currentFragment = activity.currentFragment
                if (currentFragment is SceneFragment) {
                    info?.let {
                        currentFragment.saveMixtureAudioInfo(it)
                    }
                    binding.customAudioSettingView.hide()
                } else {
                    // 获取当前播放的音频列表
                    val playingTracks =
                        activity.soundsSharedViewModel.trackFlow.value

                    // The initial false is always replaced by the lookup below, which passes the
                    // playing tracks' audio IDs as a set, so a match does not depend on play
                    // order.
                    var isExit = false
                    val presenter = (activity.presenter as MainPresenter)

                    // 使用containsMixForTracks方法直接判断是否已存在
                    isExit = presenter.containsMixForTracks(playingTracks.map { it.audioId.toString() }.toSet())

                    // 如果已存在相同的组合，则更新该组合
                    if (isExit) {
                        // The collect time is found by the info's uniqueMixId, not by the
                        // playing-track key, so a null info or an unknown ID keeps the current
                        // time set in createMixAudio.
                        val existingCollectTime = info?.uniqueMixId?.let { uniqueId ->
                            (presenter.model as LikeViewState).items?.find { mixAudio ->
                                mixAudio.uniqueMixId == uniqueId
                            }?.collectTime
                        }
                        // 以混音名称创建MixAudio
                        val mixAudioItem = presenter.createMixAudio(info, (info?.mixName ?: ""))
                        // 标记为自定义组合
                        mixAudioItem.origin = MixAudioOrigin.CUSTOM
                        existingCollectTime?.let {
                            // 保留原有收藏时间
                            mixAudioItem.collectTime = it
                        }
                        // The like manager gets the rebuilt mix before the presenter's own list is
                        // rebuilt below.
                        presenter.likeManager?.updateMixtureAudio(mixAudioItem)

                        // 创建新的 items 列表，保持单一数据源
                        var newItems: MutableList<MixAudio>? = null

                        (presenter.model as LikeViewState).items?.let {
                            val newItem = it.toMutableList()
                            val existingIndex =
                                newItem.indexOfFirst { item -> item.uniqueMixId == mixAudioItem.uniqueMixId }

                            // If no item has this uniqueMixId, the list is copied unchanged rather
                            // than appended to; only a null items list yields a one-item list.
                            if (existingIndex != -1) {
                                newItem[existingIndex] = mixAudioItem
                            }
                            newItems = newItem
                        } ?: let {
                            newItems = mutableListOf(mixAudioItem)
                        }

                        val audioItems = presenter.soundsRepository?.getAudioItems()

                        // newItems is non-null at this point because both branches above assign
                        // it, which makes the !! here and below hold.
                        presenter.likeManager?.fillUniqueMixBeanLists(
                            audioItems, newItems!!
                        )

                        // 分配origin
                        var dataWithOrigin = OfficialMixAudioCache.assignOrigins(newItems!!)

                        val uiState =
                            presenter.soundsViewModel?.uiState?.value
                        // Playing flags are refreshed only when the view model has a UI state;
                        // otherwise the items keep whatever playing state they carry.
                        if (uiState != null) {
                            presenter.likeManager?.updatePlayingState(
                                dataWithOrigin,
                                uiState.isPlaying,
                                uiState.playingTracks
                            )
                        }

                        (presenter.model as LikeViewState).items = dataWithOrigin
                        (presenter.view as MainActivity?)?.resetAudioControls()
                        // Returning here skips the collect panel, so updating an existing mix
                        // never prompts for a new one.
                        return
                    }

                    // 复制一份info，防止影响原始对象
                    val processedInfo = info?.copyFull()
                    // 如果混音包含不止一种音频（audioMapping大于1），则自定义编号
                    val audioMappingSize = processedInfo?.audioMapping?.size ?: 0
                    // Only mixes with two or more audios get a generated numbered name; a
                    // single-audio mix keeps its own name. Renaming the copy leaves the caller's
                    // info untouched.
                    if (audioMappingSize > 1 && processedInfo != null) {
                        processedInfo.mixName = "混音" + presenter.nextCustomSequence()
                    }
                    val mainBinding = activity.binding
                    mainBinding.collectLayout.soundsPresenter = activity.soundsPresenter
                    val blurView = mainBinding.blurView
                    val page = mainBinding.page
                    val shownInfo = processedInfo ?: info
                    val collectLayout = mainBinding.collectLayout
                    // 面板未展开时才展开
                    if (!collectLayout.isShowing) {
                        // The panel is filled only when it is not already open, so a second save
                        // while it shows keeps the first info; clicks are disabled either way.
                        collectLayout.isShowing = true
                        collectLayout.blurView = blurView
                        collectLayout.panelView.visibility = View.VISIBLE
                        setupBlurView(blurView, page, ContextCompat.getColor(collectLayout.context, 2131099884))
                        collectLayout.mixtureAudioInfo = shownInfo
                        collectLayout.titleView?.text = shownInfo?.mixName ?: ""
                        collectLayout.audioAdapter.setItems(shownInfo?.audioMapping)
                        collectLayout.playShowAnimation()
                    }
                    // 禁用MainActivity的点击事件
                    activity.setMainClickable(false)
                }
            }

            // 更新
            1 -> {
                val currentFragment = activity.currentFragment
                // Update is ignored outside scene pages and when no info is given.
                if (currentFragment is SceneFragment && info != null) {
                    CoroutineLauncher.launch(
                        activity,
                        CustomSettingSceneUpdate(activity, info, binding)
                    )
                }
            }
        }
    }
}
