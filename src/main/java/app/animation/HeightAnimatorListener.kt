/*
 * Applies each Int that a ValueAnimator produces as the view's layout height and requests a new
 * layout, so the view resizes frame by frame. Both Kind values run identical steps.
 */
package app.animation

import android.view.View

internal class HeightAnimatorListener(private val view: View, private val kind: Kind) : android.animation.ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: android.animation.ValueAnimator) {
        when (kind) {
            Kind.EXPAND -> {
                // The animator must produce Int values, for example from ValueAnimator.ofInt, or
                // this cast throws.
                val value = animation.animatedValue as Int
                view.layoutParams = view.layoutParams.apply { height = value }
                view.requestLayout()
            }
            Kind.COLLAPSE -> {
                val value = animation.animatedValue as Int
                view.layoutParams = view.layoutParams.apply { height = value }
                view.requestLayout()
            }
        }
    }

    enum class Kind {
        EXPAND,
        COLLAPSE
    }
}
