/*
 * Tracks whether the soft keyboard is shown on every layout pass of the root layout, and clears
 * the search field's focus when the keyboard goes from shown to hidden. The shared ref keeps the
 * previous state between passes.
 */
package com.fenritia.cloudsleep.main.like

import android.graphics.Rect
import android.view.ViewTreeObserver
import androidx.constraintlayout.widget.ConstraintLayout
import kotlin.jvm.internal.Ref

class KeyboardVisibilityListener(
    private val rootLayout: ConstraintLayout,
    private val keyboardVisible: Ref.BooleanRef,
    private val fragment: LikeFragment
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val rect = Rect()
        rootLayout.getWindowVisibleDisplayFrame(rect)
        val heightDiff = rootLayout.rootView.height - rect.bottom
        // For a 2000 px root view, the keyboard counts as shown once more than 300 px sit below
        // the visible frame.
        val isKeyboardShowing = heightDiff > rootLayout.rootView.height * 0.15f
        // Clear the search focus once the keyboard gets hidden
        if (keyboardVisible.element && !isKeyboardShowing) {
            fragment.binding.etSearch.clearFocus()
        }

        keyboardVisible.element = isKeyboardShowing
    }

}
