package tasks

import android.animation.ObjectAnimator
import android.widget.TextView
import com.fenritia.cloudsleep.utils.AnimationHolder

/**
 * Work run after a delay, by kind. Kind 16: three seconds after the scene's panels were hidden, the
 * hide/show label fades down so that only the scene stays in sight.
 */
class DelayedRunnable(
    private val kind: Int,
    private val holder: AnimationHolder,
    private val view: TextView
) : Runnable {
    override fun run() {
        when (kind) {
            16 -> {
                holder.timer = null
                val fade = ObjectAnimator.ofFloat(view, "alpha", view.alpha, 0.2f)
                fade.duration = 620L
                fade.interpolator = holder.interpolator
                fade.start()
                holder.animator = fade
            }
        }
    }
}
