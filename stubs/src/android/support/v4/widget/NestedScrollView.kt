/*
 * Stand-in for the support library's NestedScrollView (see android/support/v4/view/NestedScrolling.kt):
 * SmartRefreshLayout only tests for it and flings it; the app's views are androidx ones.
 */
package android.support.v4.widget

import android.content.Context
import android.widget.FrameLayout

abstract class NestedScrollView(context: Context) : FrameLayout(context) {
    abstract fun fling(velocityY: Int)
}
