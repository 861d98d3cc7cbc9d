package ui.click

import com.fenritia.cloudsleep.view.DampingSwipeRevealLayout

/**
 * Work posted to run once a view is laid out, by kind. Kind 17: a swipe row's damping starts at the
 * width of its action view.
 */
class LayoutRunnable(private val target: Any, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            17 -> {
                val layout = target as DampingSwipeRevealLayout
                layout.maxOffset = layout.getChildAt(0)?.width ?: 0
            }
        }
    }
}
