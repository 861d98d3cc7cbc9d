/*
 * When an animation ends, resets the view's height to WRAP_CONTENT and its alpha to 1. COLLAPSE
 * also sets the view to GONE, while RESTORE_LAYOUT leaves visibility unchanged.
 */
package app.animation

import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT

internal class HideOnEndListener(private val view: View, private val kind: Kind) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: android.animation.Animator) {
        when (kind) {
            Kind.COLLAPSE -> {
                view.visibility = View.GONE
                // Replacing the fixed height left by a height animation lets a later show measure
                // the view at its natural size.
                view.layoutParams = view.layoutParams.apply { height = WRAP_CONTENT }
                view.alpha = 1f
            }
            Kind.RESTORE_LAYOUT -> {
                view.layoutParams = view.layoutParams.apply { height = WRAP_CONTENT }
                view.alpha = 1f
            }
        }
    }

    enum class Kind {
        COLLAPSE,
        RESTORE_LAYOUT
    }
}
