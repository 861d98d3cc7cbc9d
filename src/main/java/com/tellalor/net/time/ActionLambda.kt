/*
 * Dispatches one of several callback bodies by kind, and casts the untyped arg and extra to
 * whatever that branch needs. Kind 0 and any unlisted kind attach a lifecycle observer to the
 * owner passed as p. Kind 1 applies a MixtureAudioInfo to a scene screen and its playback. Kind 2
 * handles the welcome overlay's privacy choice. Every branch returns Unit, so callers use it only
 * for its side effects.
 */
package com.tellalor.net.time

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import appcontext.AppContextHolder
import app.asset.ChannelProvider
import com.umeng.commonsdk.UMConfigure
import com.tellalor.net.scope.ScopeBlock
import com.tellalor.net.utils.ScopeLifeObserver
import com.fenritia.cloudsleep.databinding.FragmentSceneBinding
import com.fenritia.cloudsleep.main.scene.SceneFragment
import com.fenritia.cloudsleep.main.scene.ScenePresenter
import com.fenritia.cloudsleep.models.MixtureAudioInfo
import com.fenritia.cloudsleep.service.AudioPlaybackService
import com.fenritia.cloudsleep.utils.ViewEffectsHelper
import com.fenritia.cloudsleep.view.WelcomeOverlayView

// 按 kind 分派到不同的回调逻辑
class ActionLambda(val kind: Int, val arg: Any?, val extra: Any?) : (Any?) -> Any {

    /**
     * arg and extra are cast without checks, so pairing a kind with the wrong objects throws
     * ClassCastException; a null p only skips the observer branches.
     */
    override fun invoke(p: Any?): Any {
        when (kind) {
            0 -> {
                (p as LifecycleOwner?)?.lifecycle?.addObserver(
                    IntervalLifeObserver(
                        arg as Lifecycle.Event,
                        extra as Interval
                    )
                )
            }
            1 -> {
                // A null info still runs this branch: the label and mixName become null, and the
                // same-scene volume sync is skipped.
                val info = p as MixtureAudioInfo?
                val fragment = arg as SceneFragment
                (extra as FragmentSceneBinding).tvMixName.text = info?.mixName

                val presenter = fragment.getPresenter() as ScenePresenter

                // 检查是否在播放中
                val serviceRef = presenter.viewModel?.serviceManager?.serviceConnection?.getService()
                // A missing service or connection counts as not playing.
                val isPlaying = (serviceRef as AudioPlaybackService?)?.isGroupPlaying("SCENE") ?: false

                // When nothing is playing, the presenter's tracks are left alone and only the name
                // changes.
                if (isPlaying) {
                    // 检查是否发生了场景切换
                    if (presenter.hasSameAudioIds(info)) {
                        // 同一场景，更新音量
                        info?.let {
                            presenter.syncMixtureVolumes(it)
                        }
                    } else {
                        // 场景已切换，更新音频状态
                        presenter.viewModel?.setFadeEnabled(true)
                        // Fading is switched on before the old tracks are removed and the new
                        // volumes applied, then switched off, so only this scene change runs with
                        // fade enabled.
                        presenter.viewModel?.removeAllTracks()

                        presenter.applyMixtureVolumes(info)
                        presenter.viewModel?.setFadeEnabled(false)
                    }
                }

                // Runs on every path, after any playback change.
                fragment.audioViewModel.mixName.value = info?.mixName
            }
            2 -> {
                // p must be a non-null Int here; 0 means accept, 1 means refuse, and any other
                // value does nothing.
                val deviceType = p as Int
                val welcomeOverlay = arg as WelcomeOverlayView
                when (deviceType) {
                    0 -> {
                        // 用户点击同意：更新状态并显示动画
                        ViewEffectsHelper.defaultMMKV.encode("is_first_launch", false)
                        // 初始化友盟SDK（用户同意隐私政策后才初始化）
                        val channel = ChannelProvider.getChannel()
                        // The SDK is set up only on this accept path, after is_first_launch is
                        // stored as false.
                        UMConfigure.init(
                            AppContextHolder.context,
                            "YOUR_UMENG_APPKEY",
                            channel,
                            UMConfigure.DEVICE_TYPE_PHONE,
                            ""
                        )
                        // extra is needed only here, as the scope the overlay animation runs in.
                        welcomeOverlay.startAnimation(extra as LifecycleCoroutineScope)
                    }
                    1 -> { // welcomeOverlay prompt 拒绝用户隐私协议 关闭app
                        // 用户点击不同意：退出应用
                        val context = welcomeOverlay.getContext()
                        // The app closes only when the overlay's context is an Activity; otherwise
                        // refusing has no effect.
                        if (context is Activity) {
                            (context as Activity).finish()
                        }
                    }
                }
            }
            else -> {
                (p as LifecycleOwner?)?.lifecycle?.addObserver(
                    ScopeLifeObserver(
                        arg as Lifecycle.Event,
                        extra as ScopeBlock
                    )
                )
            }
        }
        // Unit is returned whichever kind ran.
        return Unit
    }
}
