/*
 * Shows a welcome overlay of four character views and animates them in one after another, then
 * hands off to a transition callback. The constructor inflates the layout and binds the four
 * views. startAnimation sets the custom font, hides and resets every view, and then launches two
 * independent coroutines in the given lifecycle scope. The first builds one AnimatorSet of
 * staggered per-character animators after 200 ms and stores it on the animation state. The second
 * invokes transitionCallback after 2000 ms, whether or not the animators have finished.
 */
package com.fenritia.cloudsleep.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleCoroutineScope
import appcontext.AppContextHolder
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.main.MainStartupLambda
import com.fenritia.cloudsleep.utils.EndAnimationListener
import com.fenritia.cloudsleep.utils.TextAnimator.AnimationConfig
import com.fenritia.cloudsleep.utils.TextAnimator.AnimationType
import ui.click.AnimationState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 欢迎提示覆盖层视图
 * 用于显示欢迎界面的覆盖层，支持字符级动画效果
 */
class WelcomeOverlayView(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs, 0) {

    // 字符视图
    private lateinit var char1: TextView
    private lateinit var char2: TextView
    private lateinit var char3: TextView
    private lateinit var char4: TextView
    // 当前动画状态
    private var animationState: AnimationState? = null
    // 转场回调
    var transitionCallback: MainStartupLambda? = null

    companion object {
        const val DEFAULT_FLAGS: Int = 0
    }

    init {
        // 加载布局
        LayoutInflater.from(context).inflate(R.layout.overlay_welcome, this, true)

        // 初始化字符视图
        char1 = findViewById(R.id.welcome_char1)
        char2 = findViewById(R.id.welcome_char2)
        char3 = findViewById(R.id.welcome_char3)
        char4 = findViewById(R.id.welcome_char4)
    }

    /**
     * 启动覆盖层动画
     * @param lifecycleScope 协程作用域
     */
    fun startAnimation(lifecycleScope: LifecycleCoroutineScope) {
        // 初始化动画状态
        animationState = AnimationState(21, false)

        // 加载自定义字体
        val chars = listOf<TextView>(char1, char2, char3, char4)
        for (textView in chars) {
            try {
                // A new Typeface is created for each view. Any exception is caught and printed, so
                // that view keeps its current typeface and the animation still runs.
                textView.typeface = Typeface.createFromAsset(AppContextHolder.appContext?.assets, "AiDianFengYaHei.ttf")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // 重置所有字符状态
        animationState?.let {
            // animationState was assigned just above, so this block always runs. Every view
            // returns to hidden, unshifted and unscaled, so each call starts from the same values
            // whatever the last run left behind.
            chars.forEach { char ->
                char.alpha = 0f
                char.translationY = 0f
                char.scaleX = 1f
                char.scaleY = 1f
                char.visibility = View.INVISIBLE
            }
        }

        // 配置动画
        val config = AnimationConfig(
            580L,
            140L,
            48f,
            AnimationType.SLIDE_UP_FADE_IN
        )

        // 启动动画
        lifecycleScope.launch {
            // The animator set starts 200 ms after the call. The 2000 ms transition timer below
            // starts from the same moment, because both coroutines are launched together.
            delay(200L)
            // 启动所有字符动画
            animationState?.let { state ->
                // 取消上一个动画
                (state.animators as AnimatorSet?)?.cancel()
                val animatorSet = AnimatorSet()
                val animators = ArrayList<Animator>()
                // All animators are added to one set that plays them together. The stagger comes
                // only from each animator's own startDelay.
                chars.forEachIndexed { index, view ->
                    // 每个字符依次延迟启动
                    val startDelay = config.delayBetweenChars * index
                    // Each view is set to its starting values before its animator runs. An
                    // ObjectAnimator does not apply its start values until its delay ends, so
                    // without this a delayed character would appear fully drawn at rest until its
                    // turn.
                    when (config.animationType) {
                        AnimationType.SLIDE_UP_FADE_IN -> {
                            view.alpha = 0f
                            view.translationY = config.translationY
                            view.visibility = View.VISIBLE
                        }
                        AnimationType.FADE_IN -> {
                            view.alpha = 0f
                            view.visibility = View.VISIBLE
                        }
                        AnimationType.SCALE_FADE_IN -> {
                            view.alpha = 0f
                            view.scaleX = 0.5f
                            view.scaleY = 0.5f
                            view.visibility = View.VISIBLE
                        }
                    }
                    val charAnimators = when (config.animationType) {
                        AnimationType.SLIDE_UP_FADE_IN -> listOf(
                            ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).apply {
                                duration = config.duration
                                // The fade rises quickly at first and then slows as it nears full
                                // opacity.
                                interpolator = DecelerateInterpolator(1.2f)
                            },
                            ObjectAnimator.ofFloat(view, "translationY", config.translationY, 0f).apply {
                                duration = config.duration
                                // The overshoot carries the character slightly past its rest
                                // position before it settles at zero offset.
                                interpolator = OvershootInterpolator(0.8f)
                            }
                        )
                        AnimationType.FADE_IN -> listOf(
                            ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).apply {
                                duration = config.duration
                                interpolator = DecelerateInterpolator(1.2f)
                            }
                        )
                        AnimationType.SCALE_FADE_IN -> listOf(
                            ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).apply {
                                duration = config.duration
                                interpolator = DecelerateInterpolator(1.2f)
                            },
                            ObjectAnimator.ofFloat(view, "scaleX", 0.5f, 1f).apply {
                                duration = config.duration
                                interpolator = OvershootInterpolator(0.8f)
                            },
                            ObjectAnimator.ofFloat(view, "scaleY", 0.5f, 1f).apply {
                                duration = config.duration
                                interpolator = OvershootInterpolator(0.8f)
                            }
                        )
                    }
                    // The startDelay is set on each animator rather than on the set, so every view
                    // gets its own offset in time.
                    for (animator in charAnimators) {
                        animator.startDelay = startDelay
                        animators.add(animator)
                    }
                }
                animatorSet.playTogether(animators)
                animatorSet.addListener(EndAnimationListener())
                // The running set is kept on the state object so a later cancel call can reach it.
                state.animators = animatorSet
                animatorSet.start()
            }
        }

        // 设置转场回调
        lifecycleScope.launch {
            delay(2000L) // 显示2秒后转场
            // The callback fires on a fixed timer, not on the end of the animation. If no callback
            // is set, nothing happens when the 2000 ms are up.
            transitionCallback?.invoke()
        }
    }
}
